/*
 * Models a turn_complete message implementing ServerMessage, with type defaulting to
 * turn_complete.
 */
package network

import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through TurnCompleteMessageSerializer instead of a generated
 * serializer.
 */
@Serializable(with = TurnCompleteMessageSerializer::class)
data class TurnCompleteMessage(
    override val type: String = "turn_complete",
    val sessionId: String? = null,
    val traceId: String? = null,
    val turnId: String? = null,
    val sawToolCall: Boolean = false,
    val inputTranscription: String? = null,
    val completionMode: String? = null,
) : ServerMessage
