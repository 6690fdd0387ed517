/*
 * Carries one update state to callers: the installed version, an optional release, download
 * progress and a message.
 */
package app.update

import network.AndroidLatestReleaseResponse

data class UpdateStatusSnapshot(
    val kind: DownloadStatus,
    val currentVersionName: String,
    val currentVersionCode: Long,
    val release: AndroidLatestReleaseResponse? = null,
    val progressPercent: Int? = null,
    val message: String? = null,
)
