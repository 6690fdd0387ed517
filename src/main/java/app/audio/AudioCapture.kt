/*
 * Pulls PCM chunks from an AudioRecord while a shared flag stays set, and tears the recording down
 * on stop. The active flag is checked before every blocking read, so stop takes effect at the next
 * chunk boundary at the latest. stop clears the flag before it cancels captureJob and releases the
 * recorder.
 */
package app.audio

import android.media.AudioRecord
import app.log.Telemetry
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Reads 16 kHz mono PCM16 from the AudioRecord that NkbImeService starts, handing each read to the
 * session. active is set by the starter and cleared by stop.
 */
class AudioCapture(val telemetry: Telemetry) {
    val active = AtomicBoolean(false)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var audioRecord: AudioRecord? = null
    var captureJob: Job? = null

    // 100 ms of 16 kHz mono 16-bit audio per chunk.
    suspend fun readLoop(record: AudioRecord, onChunk: (ByteArray) -> Unit) {
        // 3200 bytes is 16 000 samples per second × 2 bytes × 0.1 s, which is 1600 samples.
        val buffer = ByteArray(3200)
        while (active.get() && currentCoroutineContext().isActive) {
            val read = record.read(buffer, 0, buffer.size)
            if (read < 0) {
                telemetry.logWarn("client.record_read_failed", extras = mapOf("code" to read))
                break
            }
            // buffer is reused by the next read, so copyOf(read) gives onChunk its own array
            // trimmed to the bytes actually read. A zero-byte read delivers nothing.
            if (read > 0) onChunk(buffer.copyOf(read))
        }
    }

    fun stop() {
        active.set(false)
        captureJob?.cancel()
        captureJob = null
        // audioRecord is nulled before release, so a second stop returns here and never touches a
        // released recorder.
        val record = audioRecord ?: return
        audioRecord = null
        // runCatching absorbs the exception that AudioRecord.stop throws on a recorder that is not
        // recording, so release still runs.
        runCatching { record.stop() }
        record.release()
    }
}
