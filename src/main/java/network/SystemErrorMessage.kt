/*
 * Carries a server-reported error as a ServerMessage, serialized by SystemErrorMessageSerializer.
 */
package network

import kotlinx.serialization.Serializable

/**
 * Every constructor parameter has a default, so retryable is false unless set.
 */
@Serializable(with = SystemErrorMessageSerializer::class)
data class SystemErrorMessage(
    override val type: String = "system_error",
    val sessionId: String? = null,
    val traceId: String? = null,
    val turnId: String? = null,
    val message: String? = null,
    val code: String? = null,
    val retryable: Boolean = false,
) : ServerMessage
