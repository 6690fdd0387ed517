package network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an empty object decodes; keys are the snake_case names of
 * PerformancePolicyResponseSerializer.
 */
@Serializable(with = PerformancePolicyResponseSerializer::class)
data class PerformancePolicyResponse(
    val liveIdleKeepaliveMs: Long = 0L,
    val geminiPrewarmWindowMs: Long = 0L,
    val geminiLiveMaxOutputTokens: Int? = null,
    val geminiLiveTemperature: Double = 0.0,
    val geminiLiveThinkingLevel: String = "medium",
    val geminiLiveIncludeThoughts: Boolean = false,
    val cancelTurnReuseEnabled: Boolean = false,
    val postTurnPrewarmEnabled: Boolean = false,
)
