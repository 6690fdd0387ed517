/*
 * Downloads one APK over HTTP into its target file, checks its SHA-256 hash and records the result
 * in the stored pending download. Progress goes through a DownloadProgressReporter that shares a
 * byte counter with this job. Any failure is sent to cleanup, which deletes the files, marks the
 * record failed and logs telemetry. On every exit the job's entry is removed from
 * UpdateManager.downloadJobs.
 */
package app.update

import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

internal class DirectHttpDownloadJob(
    private val manager: UpdateManager,
    private val download: PendingApkDownload,
) {
    suspend fun run() {
        val filePath = download.filePath
        val outputFile = File(filePath)
        // The counter starts at -1, so the reporter's first callback always persists; the reporter
        // uses it to limit how often it writes.
        val lastReportedBytes = Ref.LongRef().apply { element = -1L }

        try {
            manager.apiClient.downloadApk(
                url = download.apkUrl,
                destination = outputFile,
                onProgress = DownloadProgressReporter(
                    manager = manager,
                    download = download,
                    lastReported = lastReportedBytes,
                ),
            )
            if (!UpdateManager.sha256Matches(outputFile, download.sha256)) {
                throw IOException("sha256_mismatch")
            }
            val current = manager.preferencesStore.pendingDownload()
            // The record is only updated while it still points at this file, so a newer download
            // started in the meantime is left alone.
            if (current?.filePath == filePath) {
                val completedBytes = outputFile.length()
                manager.preferencesStore.setPendingDownload(
                    current.copy(
                        downloadCompleted = true,
                        transport = "direct_http",
                        status = "ready",
                        downloadedBytes = completedBytes,
                        totalBytes = completedBytes,
                        failureReason = null,
                    ),
                )
            }
        } catch (error: Throwable) {
            // Any Throwable, cancellation included, ends up here.
            cleanup(outputFile = outputFile, filePath = filePath, error = error)
        } finally {
            UpdateManager.downloadJobs.remove(filePath)
        }
    }

    private suspend fun cleanup(
        outputFile: File,
        filePath: String,
        error: Throwable,
    ) {
        // Both the finished file and the .part file are deleted, and a failed delete is ignored.
        runCatching { outputFile.delete() }
        runCatching { File("$filePath.part").delete() }
        val current = manager.preferencesStore.pendingDownload()
        // As in run, a record that now belongs to another file is not overwritten.
        if (current?.filePath == filePath) {
            manager.preferencesStore.setPendingDownload(
                current.copy(
                    transport = "direct_http",
                    status = "failed",
                    failureReason = error.message ?: error::class.java.simpleName,
                ),
            )
        }
        // The message falls back to the exception's simple class name when it has none, the same
        // text stored as failureReason.
        manager.telemetry.logError(
            event = "client.update_download_failed",
            throwable = error,
            extras = mapOf(
                "transport" to "direct_http",
                "version" to download.version,
                "message_text" to (error.message ?: error::class.java.simpleName),
            ),
        )
    }
}
