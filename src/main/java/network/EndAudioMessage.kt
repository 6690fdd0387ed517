/*
 * Serializable message whose type is fixed at "end_audio"; @EncodeDefault writes that type to the
 * output even though it holds its default.
 */
package network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EndAudioMessage(
    @EncodeDefault
    val type: String = "end_audio",
    @SerialName("message_id") val messageId: String,
    val sequence: Int,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("turn_id") val turnId: String,
)
