/*
 * Holds one chunk of audio data with its message id, sequence, send time, chunk index and byte
 * size, serialized by AudioChunkMessageSerializer.
 */
package network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable(with = AudioChunkMessageSerializer::class)
data class AudioChunkMessage(
    @EncodeDefault
    val type: String = "audio_chunk",
    val messageId: String,
    val sequence: Int,
    val sentAt: String,
    val chunkIndex: Int,
    val sizeBytes: Int,
    val data: String
)
