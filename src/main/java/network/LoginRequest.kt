/*
 * Holds login credentials, device identity and a device-binding payload, with platform and app
 * version defaulted. Encoding goes through LoginRequestSerializer rather than a generated
 * serializer.
 */
package network

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = LoginRequestSerializer::class)
data class LoginRequest(
    val email: String,
    val password: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @Required val platform: String = "android",
    @Required @SerialName("app_version") val appVersion: String = "0.4.17",
    @SerialName("device_binding") val deviceBinding: DeviceBindingPayload,
)
