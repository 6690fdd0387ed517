/*
 * Holds an input transcription as a ServerMessage; absent ID keys decode to null and absent text
 * to an empty string.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InputTranscriptionMessage(
    override val type: String = "input_transcription",
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("trace_id") val traceId: String? = null,
    @SerialName("turn_id") val turnId: String? = null,
    val text: String = "",
) : ServerMessage
