package network

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys go over the wire in snake_case; only sample_rate_hz has a default, and it is required
 * too, so decoding fails if any key is missing.
 */
@Serializable
data class BufferedTurnRequest(
    @SerialName("preview_text") val previewText: String,
    @SerialName("audio_base64") val audioBase64: String,
    // Always sent and always expected when decoding, even at its default value
    @Required @SerialName("sample_rate_hz") val sampleRateHz: Int = 16000,
    @SerialName("duration_ms") val durationMs: Long,
    @SerialName("fallback_reason") val fallbackReason: String,
    @SerialName("client_turn_id") val clientTurnId: String,
    @SerialName("input_language") val inputLanguage: String,
    @SerialName("output_language") val outputLanguage: String,
)
