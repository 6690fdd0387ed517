/*
 * Polls the update manager's status, storing each snapshot on the settings activity and
 * re-rendering its update section after every read. The loop repeats only while the status is
 * DOWNLOADING. Any other status ends it, and the two install-ready statuses first pass the
 * snapshot's release to the install prompt.
 */
package app.settings.tasks

class DownloadMonitorTask(
    private val activity: xyz.bridevel.ime.settings.SettingsActivity
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * Lets the task be used as a suspend block taking a CoroutineScope; the scope argument is
     * ignored.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

    /**
     * Polls until the status leaves DOWNLOADING. Every exit clears downloadMonitorJob so a new
     * monitor can start.
     */
    suspend fun run() {
        while (true) {
            activity.latestUpdateSnapshot = activity.updateManager.getUpdateStatus()
            // Keeps the last known release when the snapshot has none.
            activity.latestAvailableRelease = activity.latestUpdateSnapshot?.release ?: activity.latestAvailableRelease
            // Rendering comes after the snapshot is stored, so the section shows the status just
            // read, including the last one before exit.
            activity.renderUpdateSection()
            when (activity.latestUpdateSnapshot?.kind) {
                // Poll once a second while the download runs
                app.update.DownloadStatus.DOWNLOADING -> {
                    kotlinx.coroutines.delay(1000)
                }
                app.update.DownloadStatus.READY_TO_INSTALL -> {
                    // Both READY_TO_INSTALL and INSTALLING prompt with the snapshot's release,
                    // when present.
                    activity.latestUpdateSnapshot?.release?.let { activity.maybePromptInstallReady(it) }
                    activity.downloadMonitorJob = null
                    return
                }
                app.update.DownloadStatus.INSTALLING -> {
                    activity.latestUpdateSnapshot?.release?.let { activity.maybePromptInstallReady(it) }
                    activity.downloadMonitorJob = null
                    return
                }
                else -> {
                    // Covers a null snapshot as well as NONE, AVAILABLE, FAILED and the other
                    // non-download statuses.
                    activity.downloadMonitorJob = null
                    return
                }
            }
        }
    }

}
