/*
 * Holds token counts for one turn under their snake_case JSON names; every count is nullable and
 * defaults to null, so absent keys decode without error.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BufferedTurnUsage(
    @SerialName("prompt_token_count") val promptTokenCount: Int? = null,
    @SerialName("response_token_count") val responseTokenCount: Int? = null,
    @SerialName("tool_use_prompt_token_count") val toolUsePromptTokenCount: Int? = null,
    @SerialName("thoughts_token_count") val thoughtsTokenCount: Int? = null,
    @SerialName("total_token_count") val totalTokenCount: Int? = null
)
