package network

import kotlinx.serialization.Serializable

/**
 * Server response acknowledging a cancellation request.
 */
@Serializable(with = TurnCancelledMessageSerializer::class)
data class TurnCancelledMessage(
    override val type: String = "turn_cancelled",
    val sessionId: String? = null,
    val traceId: String? = null,
    val turnId: String? = null,
    val cancelledTurnId: String? = null,
    val reason: String? = null,
    val applied: Boolean = true,
) : ServerMessage
