/*
 * Progress callback for the direct HTTP download that writes downloaded and total bytes into the
 * stored pending download. It limits writes through a counter it shares with the job that created
 * it.
 */
package app.update

import kotlin.jvm.internal.Ref

internal class DownloadProgressReporter(
    private val manager: UpdateManager,
    private val download: PendingApkDownload,
    private val lastReported: Ref.LongRef,
) : Function2<Long, Long?, Unit> {
    override fun invoke(downloadedBytes: Long, totalBytes: Long?) {
        // With a last value of 131072 and a current value of 200000, delta is 68928, so nothing is
        // written unless the total is unknown or has been reached.
        val delta = downloadedBytes - lastReported.element
        // Persist at most every 128 KiB, except for the first and the final update.
        val shouldPersist = lastReported.element < 0L ||
            delta >= 131072L ||
            totalBytes == null ||
            downloadedBytes >= totalBytes
        if (!shouldPersist) {
            return
        }
        lastReported.element = downloadedBytes
        val current = manager.preferencesStore.pendingDownload()
        // The counter has already advanced at this point, even when the write is skipped because
        // the record belongs to another file.
        if (current?.filePath == download.filePath) {
            manager.preferencesStore.setPendingDownload(
                current.copy(
                    transport = "direct_http",
                    status = "downloading",
                    downloadedBytes = downloadedBytes,
                    totalBytes = totalBytes,
                    failureReason = null,
                ),
            )
        }
    }
}
