/*
 * Turns the state of a DownloadManager download into an UpdateStatusSnapshot. check() queries the
 * entry by its id. A successful download is verified by SHA-256 and marked ready, a failure or
 * hash mismatch clears the files through DeleteDownloadFilesJob, and any other status reports
 * progress. With no entry, it falls back to hashing the file on disk. markReady() saves the
 * completed flag before building the ready snapshot.
 */
package app.update

import android.app.DownloadManager
import java.io.File

internal class DownloadStatusChecker(
    private val manager: UpdateManager,
    private val download: PendingApkDownload,
    private val currentVersionName: String,
    private val currentVersionCode: Long,
) {
    suspend fun check(): UpdateStatusSnapshot {
        val query = DownloadManager.Query().setFilterById(download.downloadId)
        // use closes the cursor on every return, including the early ones inside the block.
        manager.downloadManager.query(query).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Any other status, such as pending, running or paused, reports DOWNLOADING. The
                // percent is bytes*100/total, so 5 MiB of 20 MiB gives 25; it is null when the
                // total is 0 or less.
                return when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // A finished download whose hash does not match has its files deleted, but
                        // its DownloadManager entry is kept because removeFromManager is false.
                        if (!UpdateManager.sha256Matches(File(download.filePath), download.sha256)) {
                            DeleteDownloadFilesJob(manager, removeFromManager = false).run()
                            UpdateStatusSnapshot(
                                kind = DownloadStatus.FAILED,
                                currentVersionName = currentVersionName,
                                currentVersionCode = currentVersionCode,
                                release = download.toUpdateRelease(),
                                message = "sha256_mismatch",
                            )
                        } else {
                            markReady()
                        }
                    }

                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        // The failed entry is also removed from DownloadManager, and its reason code
                        // is kept in the error message.
                        DeleteDownloadFilesJob(manager, removeFromManager = true).run()
                        UpdateStatusSnapshot(
                            kind = DownloadStatus.FAILED,
                            currentVersionName = currentVersionName,
                            currentVersionCode = currentVersionCode,
                            release = download.toUpdateRelease(),
                            message = "download_failed:$reason",
                        )
                    }

                    else -> UpdateStatusSnapshot(
                        kind = DownloadStatus.DOWNLOADING,
                        currentVersionName = currentVersionName,
                        currentVersionCode = currentVersionCode,
                        release = download.toUpdateRelease(),
                        progressPercent = if (total > 0L) ((bytes * 100L) / total).toInt() else null,
                    )
                }
            }

            // No DownloadManager entry: fall back to the file on disk.
            return if (UpdateManager.sha256Matches(File(download.filePath), download.sha256)) {
                // This is reached when the cursor is null or has no row; a file on disk with a
                // matching hash still counts as ready.
                markReady()
            } else {
                DeleteDownloadFilesJob(manager, removeFromManager = false).run()
                UpdateStatusSnapshot(
                    kind = DownloadStatus.FAILED,
                    currentVersionName = currentVersionName,
                    currentVersionCode = currentVersionCode,
                    release = download.toUpdateRelease(),
                    message = "download_missing",
                )
            }
        }
    }

    /**
     * Saves a copy of the download with downloadCompleted set, then has the manager build the
     * ready snapshot from that same copy, so the stored state and the returned state agree.
     */
    private suspend fun markReady(): UpdateStatusSnapshot {
        val completedDownload = download.copy(downloadCompleted = true)
        manager.preferencesStore.setPendingDownload(completedDownload)
        return manager.buildReadySnapshot(
            pending = completedDownload,
            currentName = currentVersionName,
            currentCode = currentVersionCode,
        )
    }
}
