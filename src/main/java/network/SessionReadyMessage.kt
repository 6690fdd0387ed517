/*
 * Describes a server message announcing that a session is ready. Every field except type defaults
 * to null, so JSON missing those keys still decodes, and snake_case keys map through SerialName.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The class-level SerialName gives this type its fully qualified serial name, separate from the
 * session_ready value in type.
 */
@Serializable
@SerialName("xyz.bridevel.ime.network.SessionReadyMessage")
data class SessionReadyMessage(
    override val type: String = "session_ready",
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    val message: String? = null,
    @SerialName("transport_mode") val transportMode: String? = null,
    @SerialName("idle_keepalive_ms") val idleKeepaliveMs: Long? = null,
    @SerialName("server_features") val serverFeatures: ServerFeaturesPayload? = null
) : ServerMessage
