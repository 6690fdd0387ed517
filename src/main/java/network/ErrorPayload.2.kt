package network

import kotlinx.serialization.Serializable

/**
 * Both fields are nullable with null defaults, so a body missing either key still decodes.
 */
@Serializable
data class ErrorPayload(
    val code: String? = null,
    val message: String? = null
)
