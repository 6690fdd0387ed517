package network

import kotlinx.serialization.Serializable

/**
 * The signed device binding sent with login and refresh; every key is required.
 */
@Serializable(with = DeviceBindingPayloadSerializer::class)
data class DeviceBindingPayload(
    val challengeId: String,
    val intent: String,
    val fingerprintHash: String,
    val fingerprintSummary: String,
    val publicKeyPem: String,
    val signature: String,
)
