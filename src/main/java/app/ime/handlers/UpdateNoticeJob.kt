/*
 * Sets or clears the service's update notice, then re-renders with the coordinator's current UI
 * state. A notice is first chosen from the cached update status, and then a fresh checkForUpdate
 * may replace it.
 */
package app.ime.handlers

import app.update.DownloadStatus
import xyz.bridevel.ime.service.NkbImeService

class UpdateNoticeJob(val service: NkbImeService) {

    suspend fun run() {
        // Without an update manager, nothing is changed or rendered.
        val updateManager = service.updateManager ?: return
        val currentState = service.coordinator.uiStateFlow.value
        // An integrity block clears the notice and skips both update queries.
        if (currentState.isIntegrityBlocked) {
            service.imeUpdateNotice = null
            service.render(service.coordinator.uiStateFlow.value)
            return
        }
        val status = updateManager.getUpdateStatus()
        // The notice text is chosen by the status.
        service.imeUpdateNotice = when (status.kind) {
            DownloadStatus.AVAILABLE -> service.localizedString(2131755144, status.release?.version.orEmpty())
            DownloadStatus.READY_TO_INSTALL, DownloadStatus.NEEDS_INSTALL_PERMISSION -> service.localizedString(2131755145, status.release?.version.orEmpty())
            else -> null
        }
        val refreshed = updateManager.checkForUpdate("ime_open", false)
        val remote = refreshed.release
        // A release from the fresh check always wins and uses the same string resource as
        // AVAILABLE. With no release, the earlier notice is cleared only when the cached status
        // was UP_TO_DATE. For example, READY_TO_INSTALL with no release keeps the ready notice.
        if (remote != null) {
            service.imeUpdateNotice = service.localizedString(2131755144, remote.version)
        } else if (status.kind == DownloadStatus.UP_TO_DATE) {
            service.imeUpdateNotice = null
        }
        service.render(service.coordinator.uiStateFlow.value)
    }
}
