package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Asks for a device challenge; the server echoes [purpose] back as the challenge's intent.
 */
@Serializable
data class DeviceChallengeRequest(
    @SerialName("device_id") val deviceId: String,
    val purpose: String,
)
