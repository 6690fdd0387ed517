/*
 * Preview-text message with an id, sequence number and send time. type defaults to "sync_preview",
 * and SyncPreviewMessageSerializer handles encoding.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable(with = SyncPreviewMessageSerializer::class)
data class SyncPreviewMessage(
    val type: String = "sync_preview",
    @SerialName("message_id") val messageId: String,
    val sequence: Int,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("preview_text") val previewText: String,
)
