/*
 * Builds and parses JSON server messages. One shared Json configuration decodes each frame, and
 * its "type" field picks the concrete message class. Unrecognised types are kept as raw text
 * instead of failing.
 */
package network

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import util.getString

object ServerMessageCodec {
    /**
     * Extra keys are ignored, so newer server fields don't break decoding; missing nullable fields
     * read as null.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
        classDiscriminator = "type"
    }

    /**
     * Yields "msg_" followed by the 32 hex digits of a random UUID, with its four hyphens removed.
     */
    fun newMessageId(): String {
        return "msg_${UUID.randomUUID().toString().replace("-", "")}"
    }

    fun currentTimestamp(): String {
        return Instant.now().toString()
    }

    /**
     * Throws if raw is not valid JSON or is not an object; for example {"type":"pong"} becomes an
     * UnknownMessage with type "pong" and the whole input kept in rawJson.
     */
    fun parseServerMessage(raw: String): ServerMessage {
        val root = json.parseToJsonElement(raw).jsonObject
        return when (root.getString("type")) {
            "session_ready" -> json.decodeFromJsonElement<SessionReadyMessage>(root)
            "system" -> json.decodeFromJsonElement<SystemMessage>(root)
            "tool_call" -> json.decodeFromJsonElement<ToolCallMessage>(root)
            "input_transcription" -> json.decodeFromJsonElement<InputTranscriptionMessage>(root)
            "interrupted" -> json.decodeFromJsonElement<InterruptedMessage>(root)
            "turn_complete" -> json.decodeFromJsonElement<TurnCompleteMessage>(root)
            "turn_cancelled" -> json.decodeFromJsonElement<TurnCancelledMessage>(root)
            "turn_rejected" -> json.decodeFromJsonElement<TurnRejectedMessage>(root)
            "system_error" -> json.decodeFromJsonElement<SystemErrorMessage>(root)
            else -> UnknownMessage(
                type = root.getString("type") ?: "unknown",
                sessionId = root.getString("session_id"),
                traceId = root.getString("trace_id"),
                rawJson = raw
            )
        }
    }
}
