/*
 * Decoded crash upload reply; the three ids use snake_case keys.
 */
package app.crash

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults, so absent keys decode as false or null.
 */
@Serializable
data class ClientCrashUploadResponse(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("report_id") val reportId: String? = null,
    val accepted: Boolean = false,
    val authenticated: Boolean = false,
)
