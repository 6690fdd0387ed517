/*
 * Keeps at most one pending turn on disk as a JSON metadata file plus a raw PCM audio file in the
 * given directory. Every method holds the companion lock, and nested calls such as appendAudio
 * into resumeRecording, readMetadata and writeMetadata re-enter that monitor, which JVM
 * synchronized allows. A turn exists only after writeMetadata. Until then appendAudio drops bytes,
 * and each append sets recordingEnded back to false.
 */
package app.storage

import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileOutputStream

class PendingTurnStore(val directory: File) {
    companion object {
        // Shared by all instances so both turn files are always updated together.
        val LOCK = Any()
    }

    /**
     * encodeDefaults makes "auto" and null-valued fields appear explicitly in the file.
     */
    private val json = Json { encodeDefaults = true }
    val metadataFile = File(directory, "current-turn.json")
    val audioFile = File(directory, "current-turn.pcm")

    // Audio is only kept while a turn's metadata exists.
    fun appendAudio(bytes: ByteArray): Unit = synchronized(LOCK) {
        if (!metadataFile.exists()) return
        // Append mode, so each call extends the audio file rather than replacing it.
        FileOutputStream(audioFile, true).use { stream ->
            stream.write(bytes)
        }
        resumeRecording()
    }

    fun clear() = synchronized(LOCK) {
        if (metadataFile.exists()) metadataFile.delete()
        if (audioFile.exists()) audioFile.delete()
    }

    fun markRecordingEnded(): Unit = synchronized(LOCK) {
        // Without readable metadata there is no turn to update, so nothing is written.
        val metadata = readMetadata() ?: return
        writeMetadata(
            metadata.copy(
                recordingEnded = true,
                lastUpdatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    // A turn hidden while queued or uploading: its upload is cleared so the next open sends it again.
    fun markPending(): Unit = synchronized(LOCK) {
        val metadata = readMetadata() ?: return
        writeMetadata(
            metadata.copy(
                uploadStartedAtMillis = null,
                lastUpdatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    fun readMetadata(): PendingTurnMetadata? = synchronized(LOCK) {
        if (!metadataFile.exists()) return null
        // A malformed or unreadable file yields null, which turns the mark and resume methods into
        // no-ops.
        return runCatching {
            json.decodeFromString(PendingTurnMetadata.serializer(), metadataFile.readText())
        }.getOrNull()
    }

    fun resumeRecording(): Unit = synchronized(LOCK) {
        val metadata = readMetadata() ?: return
        writeMetadata(
            metadata.copy(
                recordingEnded = false,
                lastUpdatedAtMillis = System.currentTimeMillis()
            )
        )
    }

    fun writeMetadata(metadata: PendingTurnMetadata): Unit = synchronized(LOCK) {
        // Creates the directory on the first write; its result is not checked.
        directory.mkdirs()
        // Replaces the whole file with the new metadata.
        metadataFile.writeText(json.encodeToString(PendingTurnMetadata.serializer(), metadata))
    }
}
