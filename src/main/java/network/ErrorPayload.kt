/*
 * Error code and message, each decoding to null when absent.
 */
package network

import kotlinx.serialization.Serializable

@Serializable
data class ErrorPayload(
    val code: String? = null,
    val message: String? = null,
)
