/*
 * Stores one APK download as a serializable record that joins the release metadata with the
 * download's progress and state, and toUpdateRelease turns it back into a release response.
 */
package app.update

import network.AndroidLatestReleaseResponse
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization treats properties with defaults as optional when decoding, so stored data
 * without the status or progress fields still loads with the values shown.
 */
@Serializable
data class PendingApkDownload(
    val downloadId: Long,
    val version: String,
    val versionCode: Long,
    val apkUrl: String,
    val sha256: String,
    val publishedAt: String,
    val forceUpdate: Boolean = false,
    val minSupportedVersion: String? = null,
    val notes: List<String> = emptyList(),
    val filePath: String,
    val downloadCompleted: Boolean = false,
    val installResumeRequested: Boolean = false,
    val transport: String = "download_manager",
    val status: String = "downloading",
    val downloadedBytes: Long = 0,
    val totalBytes: Long? = null,
    val failureReason: String? = null
) {
    /**
     * Copies back only the eight release fields; the download id, file path, progress, status,
     * transport and failure details are dropped.
     */
    fun toUpdateRelease(): AndroidLatestReleaseResponse = AndroidLatestReleaseResponse(
        version = version,
        versionCode = versionCode,
        apkUrl = apkUrl,
        sha256 = sha256,
        publishedAt = publishedAt,
        forceUpdate = forceUpdate,
        minSupportedVersion = minSupportedVersion,
        notes = notes
    )
}
