/*
 * Models a JSON error body where request_id, trace_id and error may be absent; each absent field
 * decodes as null.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ErrorEnvelope(
    @SerialName("request_id")
    val requestId: String? = null,
    @SerialName("trace_id")
    val traceId: String? = null,
    val error: ErrorPayload? = null,
)
