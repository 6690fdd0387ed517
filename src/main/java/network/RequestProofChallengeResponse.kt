/*
 * Decodes a proof challenge reply with kotlinx.serialization, mapping snake_case JSON keys onto
 * fields; unlike a device challenge, it has no intent.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("xyz.bridevel.ime.network.RequestProofChallengeResponse")
data class RequestProofChallengeResponse(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,

    // Challenge fields
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("nonce") val nonce: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("ttl_seconds") val ttlSeconds: Int = 0
) {
    companion object
}
