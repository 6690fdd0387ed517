/*
 * Holds a server message that reports a rejected turn, with optional session, trace and turn ids.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; retryable falls back to false and
 * type falls back to its fixed tag.
 */
@Serializable
data class TurnRejectedMessage(
    override val type: String = "turn_rejected",
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("turn_id") val turnId: String? = null,
    val reason: String? = null,
    val message: String? = null,
    val retryable: Boolean = false,
) : ServerMessage
