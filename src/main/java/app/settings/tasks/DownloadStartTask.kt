/*
 * Starts an update download for the given release off the main dispatcher. It then stores the
 * returned snapshot and the release on the activity, redraws the update section and starts the
 * download monitor. On any error it logs, builds a FAILED snapshot that keeps the current version
 * from getUpdateStatus, and redraws with the error message. setBusy(false) runs in finally on
 * every path.
 */
package app.settings.tasks

class DownloadStartTask(
    private val activity: xyz.bridevel.ime.settings.SettingsActivity,
    private val release: network.AndroidLatestReleaseResponse
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

    suspend fun run() {
        try {
            val updateManager = activity.updateManager
            // startDownload runs on Dispatchers.Default, and the assignment happens after the
            // coroutine resumes in the caller's context.
            activity.latestUpdateSnapshot = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
                updateManager.startDownload(release)
            }
            // The release is recorded only after startDownload returns, so a failed start leaves
            // latestAvailableRelease unchanged.
            activity.latestAvailableRelease = release
            activity.renderUpdateSection()
            activity.startDownloadMonitor()
        } catch (error: Throwable) {
            activity.telemetry.logError(
                "client.update_download_start_failed",
                error
            )
            val fallback = activity.updateManager.getUpdateStatus()
            activity.latestUpdateSnapshot = app.update.UpdateStatusSnapshot(
                kind = app.update.DownloadStatus.FAILED,
                currentVersionName = fallback.currentVersionName,
                currentVersionCode = fallback.currentVersionCode,
                release = release,
                message = error.message
            )
            activity.renderUpdateSection(error.message)
        } finally {
            activity.setBusy(false)
        }
    }

}
