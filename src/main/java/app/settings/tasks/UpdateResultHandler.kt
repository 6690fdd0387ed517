/*
 * Starts installing the update from this activity and reacts to the outcome. With no ready update
 * or a missing permission, it re-reads the status and redraws the update section; after the system
 * installer opens, it only refreshes the update summary.
 */
package app.settings.tasks

import app.update.InstallUpdateResult
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.updateResultHandler() {
    when (updateManager.installUpdate(this)) {
        InstallUpdateResult.NO_READY_UPDATE -> {
            latestUpdateSnapshot = updateManager.getUpdateStatus()
            renderUpdateSection()
        }
        InstallUpdateResult.OPENED_SYSTEM_INSTALLER -> refreshUpdateSummary()
        InstallUpdateResult.PERMISSION_REQUIRED -> {
            latestUpdateSnapshot = updateManager.getUpdateStatus()
            renderUpdateSection()
        }
    }
}

fun UpdateResultHandler(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.updateResultHandler() }
