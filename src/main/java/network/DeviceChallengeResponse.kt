/*
 * Decodes a device challenge reply with kotlinx.serialization, mapping snake_case JSON keys onto
 * fields; ok, request_id and trace_id may be absent.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The five fields without defaults must be present, or decoding fails.
 */
@Serializable
@SerialName("xyz.bridevel.ime.network.DeviceChallengeResponse")
data class DeviceChallengeResponse(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("intent") val intent: String,
    @SerialName("nonce") val nonce: String,
    @SerialName("expires_at") val expiresAt: String
) {
    companion object
}
