/*
 * Holds a clear-preview message stamped with an id, a sequence number and a send time.
 */
package network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClearPreviewMessage(
    @EncodeDefault
    val type: String = "clear_preview",
    @SerialName("message_id") val messageId: String,
    val sequence: Int,
    @SerialName("sent_at") val sentAt: String,
) {
    constructor(messageId: String, sequence: Int, sentAt: String) : this("clear_preview", messageId, sequence, sentAt)
}
