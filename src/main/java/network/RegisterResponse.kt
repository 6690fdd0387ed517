/*
 * Decodes a registration reply; JSON keys match property names such as requestId, and every field
 * has a default, so any may be missing.
 */
package network

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val ok: Boolean = false,
    val requestId: String? = null,
    val traceId: String? = null,
    val userId: String? = null,
    val email: String? = null,
    val verificationRequired: Boolean = false
) {
    companion object
}
