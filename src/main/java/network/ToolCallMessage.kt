/*
 * Carries the result of a tool call within a turn. Missing fields fall back to action "replace",
 * empty texts and false flags, and encoding and decoding go through ToolCallMessageSerializer.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = ToolCallMessageSerializer::class)
data class ToolCallMessage(
    override val type: String = "tool_call",
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("turn_id") val turnId: String? = null,
    val action: String = "replace",
    @SerialName("result_text") val resultText: String = "",
    @SerialName("preview_text") val previewText: String = "",
    val degraded: Boolean = false,
    @SerialName("result_source") val resultSource: String? = null,
    @SerialName("repair_attempted") val repairAttempted: Boolean = false
) : ServerMessage
