/*
 * Request body that carries a refresh token, a device ID and a signed device-binding payload, and
 * is encoded by RefreshRequestSerializer.
 */
package network

import kotlinx.serialization.Serializable

@Serializable(with = RefreshRequestSerializer::class)
data class RefreshRequest(
    val refreshToken: String,
    val deviceId: String,
    val deviceBinding: DeviceBindingPayload,
)
