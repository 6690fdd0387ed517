package network

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Base64 audio makes the JSON about four thirds the size of the raw bytes.
 */
@Serializable
data class BufferedTurnRequest(
    val previewText: String,
    val audioBase64: String?,
    // Always sent and always expected when decoding, even at its default value
    @Required val sampleRateHz: Int = 16000,
    val durationMs: Long,
    val fallbackReason: String?,
    val clientTurnId: String?,
    val inputLanguage: String,
    val outputLanguage: String,
)
