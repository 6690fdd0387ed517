/*
 * Holds a release record read from snake_case keys; version, version_code, apk_url, sha256 and
 * published_at must be present.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When force_update, min_supported_version or notes are absent, they decode as false, null and an
 * empty list.
 */
@Serializable
@SerialName("xyz.bridevel.ime.network.AndroidLatestReleaseResponse")
data class AndroidLatestReleaseResponse(
    val version: String,
    @SerialName("version_code")
    val versionCode: Long,
    @SerialName("apk_url")
    val apkUrl: String,
    val sha256: String,
    @SerialName("published_at")
    val publishedAt: String,
    @SerialName("force_update")
    val forceUpdate: Boolean = false,
    @SerialName("min_supported_version")
    val minSupportedVersion: String? = null,
    val notes: List<String> = emptyList()
)
