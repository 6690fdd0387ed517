package network

import kotlinx.serialization.Serializable

/**
 * Keys are snake_case; missing fields default to proof not required, pinning "off",
 * challenge support true.
 */
@Serializable(with = SecurityPolicyResponseSerializer::class)
data class SecurityPolicyResponse(
    val requestProofRequired: Boolean = false,
    val requestProofTtlSeconds: Int = 0,
    val requestProofVersions: List<String> = emptyList(),
    val requestProofPreferredVersion: String? = null,
    val requestProofChallengeSupported: Boolean = true,
    val requestProofNonceReplayWindowSeconds: Int = 0,
    val minimumAndroidVersion: String? = null,
    val blockedAndroidVersions: List<String> = emptyList(),
    val tlsPinningMode: String = "off",
    val securityProfileVersion: String? = null,
)
