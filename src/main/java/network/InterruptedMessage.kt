/*
 * A ServerMessage typed "interrupted" by default and encoded by InterruptedMessageSerializer, with
 * optional session, trace and turn ids.
 */
package network

import kotlinx.serialization.Serializable

@Serializable(with = InterruptedMessageSerializer::class)
data class InterruptedMessage(
    override val type: String = "interrupted",
    val sessionId: String? = null,
    val traceId: String? = null,
    val turnId: String? = null
) : ServerMessage
