/*
 * Runs an update check, refreshes the stored release and status snapshot, and redraws the update
 * section with any check error. The download monitor runs only while a download is in progress.
 * The factory wraps this as a suspend lambda.
 */
package app.settings.tasks

import app.update.DownloadStatus
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.updateCheckTask(
    checkTrigger: String,
    forceCheck: Boolean,
    promptForUpdate: Boolean
) {
    val result = updateManager.checkForUpdate(
        source = checkTrigger,
        force = forceCheck
    )
    result.release?.let { latestAvailableRelease = it }
    latestUpdateSnapshot = updateManager.getUpdateStatus()
    // A release in the status snapshot wins over the one from the check. Otherwise the check's
    // release, or the older value, is kept.
    latestAvailableRelease = latestUpdateSnapshot?.release ?: latestAvailableRelease
    renderUpdateSection(result.errorMessage)
    if (latestUpdateSnapshot?.kind == DownloadStatus.DOWNLOADING) {
        startDownloadMonitor()
    } else {
        stopDownloadMonitor()
    }
    if (promptForUpdate && latestUpdateSnapshot?.kind == DownloadStatus.AVAILABLE) {
        latestUpdateSnapshot?.release?.let { release ->
            maybePromptUpdateAvailable(release)
        }
    }
}

fun UpdateCheckTask(activity: SettingsActivity, checkTrigger: String, forceCheck: Boolean, promptForUpdate: Boolean): suspend kotlinx.coroutines.CoroutineScope.() -> Unit =
    { activity.updateCheckTask(checkTrigger, forceCheck, promptForUpdate) }
