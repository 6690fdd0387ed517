/*
 * Holds the decoded reply to a buffered turn request, which NkbApiClient.createTurn builds from
 * the response body. Every property has a default, so a field missing from the JSON is left false
 * or null.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Reading and writing go through BufferedTurnResponseSerializer instead of a plugin-generated
 * serializer, so a change to these properties must also be made in that serializer.
 */
@Serializable(with = BufferedTurnResponseSerializer::class)
data class BufferedTurnResponse(
    val ok: Boolean = false,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("turn_id") val turnId: String? = null,
    @SerialName("transport_mode") val transportMode: String? = null,
    val model: String? = null,
    val action: String? = null,
    @SerialName("result_text") val resultText: String? = null,
    @SerialName("preview_text") val previewText: String? = null,
    val degraded: Boolean = false,
    @SerialName("result_source") val resultSource: String? = null,
    @SerialName("repair_attempted") val repairAttempted: Boolean = false,
    @SerialName("saw_tool_call") val sawToolCall: Boolean = false,
    @SerialName("completion_mode") val completionMode: String? = null,
    @SerialName("input_transcription") val inputTranscription: String? = null,
    val usage: BufferedTurnUsage? = null,
)
