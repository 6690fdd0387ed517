package app.update

import android.app.DownloadManager
import java.io.File

private class DownloadStatusChecker(
    private val manager: UpdateManager,
    private val download: PendingApkDownload,
    private val filePath: String,
    private val expectedSize: Long,
) {
    /**
     * Maps this download's DownloadManager row to a snapshot. With no row, the file on disk is
     * checked instead.
     */
    suspend fun check(): UpdateStatusSnapshot {
        val query = DownloadManager.Query().setFilterById(download.downloadId)
        manager.downloadManager.query(query).use { cursor ->
            if (cursor != null && cursor.moveToFirst()) {
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Any other status reports progress as a percentage. For example, 512 of 2048
                // bytes gives 25, and an unknown total gives null.
                return when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // A successful transfer still counts as failed unless the file's SHA-256
                        // matches the release.
                        if (!manager.matchesChecksum(File(download.filePath), download.sha256)) {
                            manager.refreshLatestRelease(silent = false)
                            UpdateStatusSnapshot(
                                status = DownloadStatus.FAILED,
                                filePath = filePath,
                                expectedSize = expectedSize,
                                updateInfo = download.toUpdateInfo(),
                                errorMessage = "sha256_mismatch",
                            )
                        } else {
                            markReady()
                        }
                    }

                    DownloadManager.STATUS_FAILED -> {
                        val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        // The refresh is silent here, and the DownloadManager reason code is kept
                        // in the error message.
                        manager.refreshLatestRelease(silent = true)
                        UpdateStatusSnapshot(
                            status = DownloadStatus.FAILED,
                            filePath = filePath,
                            expectedSize = expectedSize,
                            updateInfo = download.toUpdateInfo(),
                            errorMessage = "download_failed:$reason",
                        )
                    }

                    else -> UpdateStatusSnapshot(
                        status = DownloadStatus.DOWNLOADING,
                        filePath = filePath,
                        expectedSize = expectedSize,
                        updateInfo = download.toUpdateInfo(),
                        progress = if (total > 0L) ((bytes * 100L) / total).toInt() else null,
                    )
                }
            }

            // No DownloadManager entry: fall back to the file on disk.
            return if (manager.matchesChecksum(File(download.filePath), download.sha256)) {
                markReady()
            } else {
                manager.refreshLatestRelease(silent = false)
                UpdateStatusSnapshot(
                    status = DownloadStatus.FAILED,
                    filePath = filePath,
                    expectedSize = expectedSize,
                    updateInfo = download.toUpdateInfo(),
                    errorMessage = "download_missing",
                )
            }
        }
    }

    /**
     * Stores downloadCompleted = true before building the snapshot, so later checks treat the
     * download as finished.
     */
    private suspend fun markReady(): UpdateStatusSnapshot {
        val completedDownload = download.copy(downloadCompleted = true)
        manager.preferencesStore.setPendingDownload(completedDownload)
        return manager.buildReadySnapshot(
            download = completedDownload,
            filePath = filePath,
            expectedSize = expectedSize,
        )
    }
}
