/*
 * Re-reads the update status and redraws the update section, keeping the previous release if the
 * new snapshot has none. When an update is ready to install or waits on install permission, it
 * prompts for it with force set. The factory wraps this as a suspend lambda.
 */
package app.settings.tasks

import app.update.DownloadStatus
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.installReadyCheck() {
    latestUpdateSnapshot = updateManager.getUpdateStatus()
    latestAvailableRelease = latestUpdateSnapshot?.release ?: latestAvailableRelease
    renderUpdateSection()
    if (latestUpdateSnapshot?.kind == DownloadStatus.READY_TO_INSTALL ||
        latestUpdateSnapshot?.kind == DownloadStatus.NEEDS_INSTALL_PERMISSION
    ) {
        latestUpdateSnapshot?.release?.let { release ->
            maybePromptInstallReady(release, force = true)
        }
    }
}

fun InstallReadyCheck(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.installReadyCheck() }
