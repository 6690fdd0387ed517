package network

import kotlinx.serialization.Serializable

/**
 * No SerialName here, so keys go out camelCase; both languages default to auto.
 */
@Serializable
data class PrepareSessionMessage(
    val type: String = "prepare_session",
    val messageId: String,
    val sequence: Int,
    val sentAt: String,
    val reason: String,
    val inputLanguage: String = "auto",
    val outputLanguage: String = "auto",
)
