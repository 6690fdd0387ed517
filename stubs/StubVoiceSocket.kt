// Stands in for the speech server behind the app's WebSocket (wss://voice.example/ws), one listener per
// connection: prepare_session → session_ready; start_audio, audio_chunk, end_audio → input_transcription
// while audio arrives, then tool_call and turn_complete; cancel_turn → turn_cancelled at once;
// sync_preview and clear_preview accepted. Speech recognition and translation can't be had: StubAudio
// puts the audio received (length, loudness, sound segments) in words, Chinese or English.
package stubs

import java.util.Base64
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import stubs.StubServer.Companion.newId
import stubs.StubServer.Companion.text

/**
 * Keeps one session per connection, with a session id and trace id fixed when the listener is
 * created and stamped on every reply by reply. prepare_session sets the languages and the ready
 * flag, and start_audio needs that flag. At most one turn is open at a time: it is held in turn,
 * recorded in server.turns, and closed only by end_audio or cancel_turn carrying the same turn id.
 * The input transcription is worded in the input language and the tool_call result in the output
 * language.
 */
internal class StubVoiceSocket(private val server: StubServer) : WebSocketListener() {
    private val sessionId = newId("ses")
    private val traceId = newId("trc")
    private var inputLanguage = "auto"
    private var outputLanguage = "auto"
    private var ready = false
    private var turn: StubServer.Turn? = null
    private var previewText: String? = null

    override fun onMessage(webSocket: WebSocket, text: String) {
        val message = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
        if (message == null) {
            webSocket.reply("system_error", null) {
                put("code", "WS_400_INVALID_JSON")
                put("message", "A frame is not a JSON object.")
                put("retryable", false)
            }
            return
        }
        val turnId = message.text("turn_id", "turnId")
        when (message.text("type")) {
            "prepare_session" -> {
                message.text("input_language", "inputLanguage", "inputLanguageHint")?.let { inputLanguage = it }
                message.text("output_language", "outputLanguage", "outputLanguageHint")?.let { outputLanguage = it }
                ready = true
                webSocket.reply("session_ready", null) {
                    put("message", "ready")
                    put("transport_mode", "live_stream")
                    put("idle_keepalive_ms", server.idleKeepaliveMs)
                    putJsonObject("server_features") {
                        put("cancel_turn_reuse", server.cancelTurnReuse)
                        put("post_turn_prewarm", server.postTurnPrewarm)
                        putJsonArray("request_proof_versions") { server.requestProofVersions.forEach { add(it) } }
                        server.requestProofPreferredVersion?.let { put("request_proof_preferred_version", it) }
                    }
                }
            }
            "start_audio" -> {
                if (!ready || turnId == null) {
                    webSocket.reply("turn_rejected", turnId) {
                        put("reason", if (ready) "TURN_400_TURN_ID_REQUIRED" else "SESSION_NOT_READY")
                        put("message", "Send prepare_session and wait for session_ready, then start_audio with a turn_id.")
                        put("retryable", ready.not())
                    }
                    return
                }
                // A turn left open by a new start_audio is dropped, as the client drops its queued chunks.
                val rate = message.text("sample_rate_hz", "sampleRateHz")?.toIntOrNull()?.takeIf { it > 0 } ?: 16000
                turn = StubServer.Turn(turnId, "live_stream", rate).also { server.turns[turnId] = it }
            }
            "audio_chunk" -> {
                // Chunks outside a turn (e.g. right after a cancel) are dropped.
                val current = turn ?: return
                val bytes = runCatching { Base64.getDecoder().decode(message.text("data").orEmpty()) }.getOrNull() ?: return
                current.audio.write(bytes)
                webSocket.reply("input_transcription", current.turnId) {
                    put("text", StubAudio.describe(current.audioBytes(), current.sampleRateHz, inputLanguage) + "…")
                }
            }
            "end_audio" -> {
                val current = turn
                if (current == null || current.turnId != turnId) {
                    webSocket.reply("turn_rejected", turnId) {
                        put("reason", "TURN_409_NOT_ACTIVE")
                        put("message", "No open turn has this turn_id.")
                        put("retryable", false)
                    }
                    return
                }
                turn = null
                val audio = current.audioBytes()
                val transcript = StubAudio.describe(audio, current.sampleRateHz, inputLanguage)
                current.transcript = transcript
                current.completed = true
                webSocket.reply("input_transcription", turnId) { put("text", transcript) }
                if (audio.isNotEmpty()) {
                    val result = StubAudio.describe(audio, current.sampleRateHz, outputLanguage)
                    webSocket.reply("tool_call", turnId) {
                        put("action", "replace")
                        put("result_text", result)
                        put("preview_text", result)
                        put("degraded", false)
                        put("repair_attempted", false)
                    }
                }
                webSocket.reply("turn_complete", turnId) {
                    put("saw_tool_call", audio.isNotEmpty())
                    put("input_transcription", transcript)
                    if (audio.isEmpty()) put("completion_mode", "no_action")
                }
            }
            "cancel_turn" -> {
                val current = turn
                val applied = current != null && current.turnId == turnId
                if (applied) {
                    current!!.cancelled = true
                    turn = null
                }
                webSocket.reply("turn_cancelled", turnId) {
                    put("cancelled_turn_id", turnId)
                    put("reason", message.text("reason") ?: "client_cancelled")
                    put("applied", applied)
                }
            }
            "sync_preview" -> previewText = message.text("preview_text", "previewText")
            "clear_preview" -> previewText = null
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    private fun WebSocket.reply(type: String, turnId: String?, fill: JsonObjectBuilder.() -> Unit) {
        send(buildJsonObject {
            put("type", type)
            put("session_id", sessionId)
            put("trace_id", traceId)
            turnId?.let { put("turn_id", it) }
            fill()
        }.toString())
    }
}

/** Puts 16-bit little-endian mono PCM in words: its length, mean level and the bursts of sound in it. */
internal object StubAudio {
    fun describe(pcm: ByteArray, sampleRateHz: Int, language: String?): String {
        val chinese = language.isNullOrBlank() || language.equals("auto", true) || language.startsWith("zh", true)
        val samples = pcm.size / 2
        if (samples == 0) return if (chinese) "没有收到声音" else "No audio received"
        val frame = maxOf(1, sampleRateHz / 50)
        var sum = 0.0
        var frameSum = 0.0
        var inFrame = 0
        var inSound = false
        var segments = 0
        for (i in 0 until samples) {
            val s = ((pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xff)).toDouble()
            sum += s * s
            frameSum += s * s
            if (++inFrame == frame || i == samples - 1) {
                // A 20 ms frame above -40 dBFS counts as sound.
                val sound = sqrt(frameSum / inFrame) / 32768.0 > 0.01
                if (sound && !inSound) segments++
                inSound = sound
                frameSum = 0.0
                inFrame = 0
            }
        }
        val rms = sqrt(sum / samples) / 32768.0
        val db = if (rms > 0) 20 * log10(rms) else -120.0
        val seconds = String.format(Locale.US, "%.1f", samples.toDouble() / sampleRateHz)
        val level = String.format(Locale.US, "%.0f dBFS", db)
        return if (chinese) {
            val loudness = when { db > -20 -> "很响"; db > -35 -> "适中"; db > -55 -> "较轻"; else -> "几乎无声" }
            val heard = if (segments == 0) "没有听到说话声" else "听到${segments}段声音"
            "${seconds}秒录音，音量$level（$loudness），$heard"
        } else {
            val loudness = when { db > -20 -> "loud"; db > -35 -> "moderate"; db > -55 -> "quiet"; else -> "near silent" }
            val heard = if (segments == 0) "no speech heard" else "$segments sound segment" + if (segments > 1) "s" else ""
            "$seconds s of audio at $level ($loudness), $heard"
        }
    }
}
