/*
 * Carries one request to cancel a turn, named by turnId together with a message id, sequence
 * number and send time; the annotation routes its encoding through CancelTurnMessageSerializer
 * instead of a plugin-generated serializer.
 */
package network

import kotlinx.serialization.Serializable

@Serializable(with = CancelTurnMessageSerializer::class)
data class CancelTurnMessage(
    @kotlinx.serialization.SerialName("type") val type: String = "cancel_turn",
    @kotlinx.serialization.SerialName("message_id") val messageId: String,
    @kotlinx.serialization.SerialName("sequence") val sequence: Int,
    @kotlinx.serialization.SerialName("sent_at") val sentAt: String,
    @kotlinx.serialization.SerialName("turn_id") val turnId: String,
    @kotlinx.serialization.SerialName("reason") val reason: String = "client_cancelled",
)
