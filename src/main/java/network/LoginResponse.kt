/*
 * Maps a snake_case login reply onto Kotlin properties.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if device_id, access_token, refresh_token or expires_in is absent, since they
 * have no defaults; a missing ok becomes false and other fields null.
 */
@Serializable
data class LoginResponse(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("device_id") val deviceId: String,
    val role: String? = null,
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
)
