/*
 * Describes a "start_audio" message for one turn, with message, device and turn IDs, a sequence
 * number and send time.
 */
package network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("xyz.bridevel.ime.network.StartAudioMessage")
data class StartAudioMessage(
    @EncodeDefault
    val type: String = "start_audio",
    @SerialName("message_id") val messageId: String,
    val sequence: Int,
    @SerialName("sent_at") val sentAt: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("turn_id") val turnId: String,
    @SerialName("audio_format") val audioFormat: String = "pcm16",
    @SerialName("sample_rate_hz") val sampleRateHz: Int = 16000,
)
