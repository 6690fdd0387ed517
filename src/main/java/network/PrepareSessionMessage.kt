/*
 * Models an outgoing prepare_session message with id, sequence, send time, reason and languages.
 */
package network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrepareSessionMessage(
    @EncodeDefault
    val type: String = "prepare_session",
    @SerialName("message_id")
    val messageId: String,
    val sequence: Int,
    @SerialName("sent_at")
    val sentAt: String,
    val reason: String,
    @SerialName("input_language")
    val inputLanguage: String = "auto",
    @SerialName("output_language")
    val outputLanguage: String = "auto",
)
