/*
 * Pins the WebSocket message format handled by ServerMessageCodec. Server text is parsed by its
 * type field into typed messages. Absent keys take defaults, extra keys are ignored, and
 * unrecognised types are kept as UnknownMessage together with the raw text. Client messages are
 * encoded with snake_case keys and compared as exact strings. A last group checks that decoding
 * fails when required keys are missing.
 */
package network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The WebSocket messages as the app reads and writes them through ServerMessageCodec. */
class ServerMessageCodecTest {
    private val json = ServerMessageCodec.json

    @Test
    fun decodesEachServerMessageTypeFromServerJson() {
        // The fragment has no braces, so it can be spliced into each message after its type.
        val ids = """"session_id":"s1","trace_id":"t1""""
        // The session_ready case carries an extra key that must be ignored when decoding.
        val cases = listOf(
            """{"type":"session_ready",$ids,"message":"hi","transport_mode":"live_stream","idle_keepalive_ms":12000,
               "server_features":{"cancel_turn_reuse":true,"post_turn_prewarm":true,"request_proof_versions":["1","2"],
               "request_proof_preferred_version":"2"},"extra":1}""" to
                SessionReadyMessage("session_ready", "s1", "t1", "hi", "live_stream", 12000L,
                    ServerFeaturesPayload(true, true, listOf("1", "2"), "2")),
            """{"type":"system",$ids,"message":"m"}""" to SystemMessage("system", "s1", "t1", "m"),
            """{"type":"input_transcription",$ids,"turn_id":"u1","text":"hello"}""" to
                InputTranscriptionMessage("input_transcription", "s1", "t1", "u1", "hello"),
            """{"type":"tool_call",$ids,"turn_id":"u1","action":"insert","result_text":"r","preview_text":"p",
               "degraded":true,"result_source":"repair_pass","repair_attempted":true}""" to
                ToolCallMessage("tool_call", "s1", "t1", "u1", "insert", "r", "p", true, "repair_pass", true),
            """{"type":"interrupted",$ids,"turn_id":"u1"}""" to InterruptedMessage("interrupted", "s1", "t1", "u1"),
            """{"type":"turn_complete",$ids,"turn_id":"u1","saw_tool_call":true,"input_transcription":"hello",
               "completion_mode":"degraded_plain_text"}""" to
                TurnCompleteMessage("turn_complete", "s1", "t1", "u1", true, "hello", "degraded_plain_text"),
            """{"type":"turn_cancelled",$ids,"turn_id":"u1","cancelled_turn_id":"u0","reason":"new_capture","applied":false}""" to
                TurnCancelledMessage("turn_cancelled", "s1", "t1", "u1", "u0", "new_capture", false),
            """{"type":"turn_rejected",$ids,"turn_id":"u1","reason":"busy","message":"m","retryable":true}""" to
                TurnRejectedMessage("turn_rejected", "s1", "t1", "u1", "busy", "m", true),
            """{"type":"system_error",$ids,"turn_id":"u1","message":"m","code":"E1","retryable":true}""" to
                SystemErrorMessage("system_error", "s1", "t1", "u1", "m", "E1", true),
        )
        // The raw text is the assertion message, so a failure shows which message broke.
        for ((text, expected) in cases) assertEquals(text, expected, ServerMessageCodec.parseServerMessage(text))
    }

    @Test
    fun absentKeysTakeClassDefaultsAndUnknownTypesAreKept() {
        val cases = listOf(
            "session_ready" to SessionReadyMessage(),
            "system" to SystemMessage(),
            "input_transcription" to InputTranscriptionMessage(text = ""),
            "tool_call" to ToolCallMessage(action = "replace", resultText = "", previewText = "", degraded = false),
            "interrupted" to InterruptedMessage(),
            "turn_complete" to TurnCompleteMessage(sawToolCall = false),
            "turn_cancelled" to TurnCancelledMessage(applied = true),
            "turn_rejected" to TurnRejectedMessage(retryable = false),
            "system_error" to SystemErrorMessage(retryable = false),
        )
        for ((type, expected) in cases) {
            // Each type is parsed from an object holding only its type field. The named arguments
            // give the value such a message decodes to where it is set explicitly, such as empty
            // text or applied true.
            assertEquals(type, expected, ServerMessageCodec.parseServerMessage("""{"type":"$type"}"""))
        }
        val pong = """{"type":"pong","session_id":"s1","trace_id":"t1"}"""
        // An unrecognised type keeps its session and trace ids and the full original text.
        assertEquals(UnknownMessage("pong", "s1", "t1", pong), ServerMessageCodec.parseServerMessage(pong))
        // An object with no type key is read as type unknown.
        assertEquals(UnknownMessage("unknown", null, null, "{}"), ServerMessageCodec.parseServerMessage("{}"))
        // A JSON array is rejected with IllegalArgumentException and does not become an unknown
        // message.
        assertThrows(IllegalArgumentException::class.java) { ServerMessageCodec.parseServerMessage("[]") }
    }

    @Test
    fun encodesEachClientMessageWithSnakeCaseKeysAndDefaults() {
        val head = """"message_id":"msg_1","sequence":3,"sent_at":"2026-01-01T00:00:00Z""""
        val at = "2026-01-01T00:00:00Z"
        // A format that skips defaults still writes the type, so the server knows each message.
        fun <T> enc(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value).also {
            // Plain Json writes every property, so matching its first key-value pair with the
            // codec's output shows that the type field leads both.
            assertTrue(it, Json.encodeToString(serializer, value).startsWith(it.substringBefore(',')))
        }
        // Fields such as the language pair, audio format, sample rate and cancel reason appear
        // without being set. They are defaults that the codec writes.
        val cases = listOf(
            enc(PrepareSessionMessage.serializer(), PrepareSessionMessage(messageId = "msg_1", sequence = 3, sentAt = at, reason = "ime_opened")) to
                """{"type":"prepare_session",$head,"reason":"ime_opened","input_language":"auto","output_language":"auto"}""",
            enc(StartAudioMessage.serializer(), StartAudioMessage(messageId = "msg_1", sequence = 3, sentAt = at, deviceId = "d1", turnId = "u1")) to
                """{"type":"start_audio",$head,"device_id":"d1","turn_id":"u1","audio_format":"pcm16","sample_rate_hz":16000}""",
            enc(AudioChunkMessage.serializer(), AudioChunkMessage(messageId = "msg_1", sequence = 3, sentAt = at, chunkIndex = 1, sizeBytes = 2, data = "AAA=")) to
                """{"type":"audio_chunk",$head,"chunk_index":1,"size_bytes":2,"data":"AAA="}""",
            enc(EndAudioMessage.serializer(), EndAudioMessage(messageId = "msg_1", sequence = 3, sentAt = at, turnId = "u1")) to
                """{"type":"end_audio",$head,"turn_id":"u1"}""",
            enc(CancelTurnMessage.serializer(), CancelTurnMessage(messageId = "msg_1", sequence = 3, sentAt = at, turnId = "u1")) to
                """{"type":"cancel_turn",$head,"turn_id":"u1","reason":"client_cancelled"}""",
            enc(SyncPreviewMessage.serializer(), SyncPreviewMessage(messageId = "msg_1", sequence = 3, sentAt = at, previewText = "p")) to
                """{"type":"sync_preview",$head,"preview_text":"p"}""",
            enc(ClearPreviewMessage.serializer(), ClearPreviewMessage("msg_1", 3, at)) to
                """{"type":"clear_preview",$head}""",
        )
        for ((actual, expected) in cases) assertEquals(expected, actual)
        // Ids are msg_ followed by 32 lowercase hex characters.
        assertTrue(ServerMessageCodec.newMessageId().matches(Regex("msg_[0-9a-f]{32}")))
    }

    @Test
    fun missingRequiredKeysFailToDecode() {
        // Each body lacks required keys: data, sent_at, signature, device_binding, and user_id
        // with access_token for login.
        val cases = listOf<Pair<KSerializer<*>, String>>(
            AudioChunkMessage.serializer() to """{"message_id":"m","sequence":1,"sent_at":"a","chunk_index":1,"size_bytes":1}""",
            CancelTurnMessage.serializer() to """{"message_id":"m","sequence":1,"turn_id":"u1"}""",
            DeviceBindingPayload.serializer() to """{"challenge_id":"c","intent":"login","fingerprint_hash":"h","fingerprint_summary":"s","public_key_pem":"k"}""",
            RefreshRequest.serializer() to """{"refresh_token":"r","device_id":"d"}""",
            LoginResponse.serializer() to """{"ok":true,"device_id":"d","refresh_token":"r","expires_in":60}""",
        )
        for ((serializer, text) in cases) {
            // The body text is the assertion message, so a failure names the case.
            assertThrows(text, SerializationException::class.java) { json.decodeFromString(serializer, text) }
        }
    }
}
