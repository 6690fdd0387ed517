/*
 * Decodes server feature flags from snake_case keys; a missing key leaves its flag false, the
 * version list empty, or the preferred version null.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerFeaturesPayload(
    @SerialName("cancel_turn_reuse")
    val cancelTurnReuse: Boolean = false,
    @SerialName("post_turn_prewarm")
    val postTurnPrewarm: Boolean = false,
    @SerialName("request_proof_versions")
    val requestProofVersions: List<String> = emptyList(),
    @SerialName("request_proof_preferred_version")
    val requestProofPreferredVersion: String? = null,
)
