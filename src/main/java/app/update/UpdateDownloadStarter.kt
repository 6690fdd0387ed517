/*
 * Starts a new direct HTTP download for the release described by the server response. Old pending
 * files are cleared and the target file is prepared in an updates directory. A "downloading"
 * record is then stored, and a DirectHttpDownloadJob is launched in the background scope and
 * registered under its file path. The status it returns is read back from the manager right after
 * the launch.
 */
package app.update

import android.os.Environment
import kotlinx.coroutines.launch
import network.AndroidLatestReleaseResponse
import java.io.File

internal class UpdateDownloadStarter(
    private val manager: UpdateManager,
    private val updateInfo: AndroidLatestReleaseResponse,
) {
    suspend fun start(): UpdateStatusSnapshot {
        // Any earlier pending download, finished or not, is dropped with its files first.
        DeleteDownloadFilesJob(manager, removeFromManager = true).run()

        // Uses the app-specific external Downloads directory, or the internal files directory when
        // getExternalFilesDir returns null.
        val updatesDirectory = File(
            manager.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: manager.appContext.filesDir,
            "updates",
        )
        updatesDirectory.mkdirs()
        val outputFile = File(updatesDirectory, "NoKeyBoard-${updateInfo.version}.apk")
        if (outputFile.exists()) {
            outputFile.delete()
        }
        // downloadId 0 means there is no DownloadManager entry, so DeleteDownloadFilesJob never
        // tries to remove one for this download.
        val download = PendingApkDownload(
            downloadId = 0L,
            version = updateInfo.version,
            versionCode = updateInfo.versionCode,
            apkUrl = updateInfo.apkUrl,
            sha256 = updateInfo.sha256,
            publishedAt = updateInfo.publishedAt,
            forceUpdate = updateInfo.forceUpdate,
            minSupportedVersion = updateInfo.minSupportedVersion,
            notes = updateInfo.notes,
            filePath = outputFile.absolutePath,
            downloadCompleted = false,
            installResumeRequested = false,
            transport = "direct_http",
            status = "downloading",
            downloadedBytes = 0L,
            totalBytes = null,
            failureReason = null,
        )
        // The record is stored before the job launches, so the job and its reporter find a
        // matching filePath from their first write.
        manager.preferencesStore.setPendingDownload(download)
        // Any job already registered for the same path is cancelled before the new one replaces it
        // in the map.
        UpdateManager.downloadJobs.remove(outputFile.absolutePath)?.cancel()
        UpdateManager.downloadJobs[outputFile.absolutePath] = UpdateManager.backgroundScope.launch {
            DirectHttpDownloadJob(
                manager = manager,
                download = download,
            ).run()
        }
        manager.telemetry.logInfo(
            event = "client.update_download_started",
            extras = mapOf(
                "download_id" to 0L,
                "transport" to "direct_http",
                "version" to updateInfo.version,
                "version_code" to updateInfo.versionCode,
            ),
        )
        return manager.getUpdateStatus()
    }
}
