/*
 * Carries a server message of type system, with optional session, trace and text fields.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys session_id and trace_id map onto sessionId and traceId.
 */
@Serializable
@SerialName("xyz.bridevel.ime.network.SystemMessage")
data class SystemMessage(
    override val type: String = "system",
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    val message: String? = null,
) : ServerMessage
