/*
 * Server reply to a token refresh, mapping snake_case serialized keys to fields. The access token,
 * refresh token and expires_in have no defaults, so decoding fails when any of them is absent.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    @SerialName("ok") val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
)
