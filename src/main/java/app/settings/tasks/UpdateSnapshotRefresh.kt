/*
 * Re-reads the update status and redraws the update section, keeping the previous release when the
 * new snapshot carries none.
 */
package app.settings.tasks

import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.updateSnapshotRefresh() {
    latestUpdateSnapshot = updateManager.getUpdateStatus()
    latestAvailableRelease = latestUpdateSnapshot?.release ?: latestAvailableRelease
    renderUpdateSection()
}

fun UpdateSnapshotRefresh(activity: SettingsActivity): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.updateSnapshotRefresh() }
