/*
 * Clears the stored pending download: it cancels its running job, removes its DownloadManager
 * entry when asked to, deletes the file and its .part sibling, and then clears the stored record.
 */
package app.update

import java.io.File

internal class DeleteDownloadFilesJob(
    private val manager: UpdateManager,
    private val removeFromManager: Boolean,
) {
    suspend fun run() {
        val pending = manager.preferencesStore.pendingDownload()
        if (pending != null) {
            val filePath = pending.filePath
            UpdateManager.downloadJobs.remove(filePath)?.cancel()
            if (
                removeFromManager &&
                pending.downloadId > 0L &&
                pending.transport == "download_manager"
            ) {
                runCatching { manager.downloadManager.remove(pending.downloadId) }
            }
            runCatching { File(filePath).delete() }
            runCatching { File("$filePath.part").delete() }
        }
        // This runs even when there is no pending record, so the stored value is null after every
        // normal return.
        manager.preferencesStore.setPendingDownload(null)
    }
}
