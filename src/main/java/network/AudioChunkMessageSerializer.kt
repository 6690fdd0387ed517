/*
 * Converts AudioChunkMessage to and from any kotlinx.serialization format as a seven-element
 * structure: type, message id, sequence, send time, chunk index, size and data. The descriptor
 * fixes each element's name, index and optionality. childSerializers, deserialize and serialize
 * must all keep to those same indices. Decoding accepts elements in any order and lets type fall
 * back to "audio_chunk". It throws when any of the other six elements is absent. Encoding always
 * writes all seven.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object AudioChunkMessageSerializer : GeneratedSerializer<AudioChunkMessage> {
    /**
     * Only element 0 is marked optional. These true/false flags must agree with the 0x7E required
     * mask in deserialize, where bit n stands for element n.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.AudioChunkMessage", this, 7).also {
        it.addElement("type", true)
        it.addElement("message_id", false)
        it.addElement("sequence", false)
        it.addElement("sent_at", false)
        it.addElement("chunk_index", false)
        it.addElement("size_bytes", false)
        it.addElement("data", false)
    }

    /**
     * The order matches the descriptor indices: Int for sequence, chunk_index and size_bytes, and
     * String for the rest.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer(), String.serializer(), Int.serializer(), String.serializer(),
            Int.serializer(), Int.serializer(), String.serializer()
        )
    }

    override fun deserialize(decoder: Decoder): AudioChunkMessage {
        val serialDescriptor = descriptor
        val composite = decoder.beginStructure(serialDescriptor)
        // type starts at "audio_chunk", so an input without it still builds. The Int zeros never
        // reach the result, because a missing Int element fails the mask check at the end.
        var type = "audio_chunk"
        var messageId: String? = null
        var sequence = 0
        var sentAt: String? = null
        var chunkIndex = 0
        var sizeBytes = 0
        var data: String? = null
        // Bit mask of the elements read; the class checks it for missing fields.
        var seen = 0
        // Sequential mode is offered only by formats that promise every element in index order.
        // All seven are therefore read without looking up indices, and the mask becomes 0x7F.
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(serialDescriptor, 0)
            messageId = composite.decodeStringElement(serialDescriptor, 1)
            sequence = composite.decodeIntElement(serialDescriptor, 2)
            sentAt = composite.decodeStringElement(serialDescriptor, 3)
            chunkIndex = composite.decodeIntElement(serialDescriptor, 4)
            sizeBytes = composite.decodeIntElement(serialDescriptor, 5)
            data = composite.decodeStringElement(serialDescriptor, 6)
            seen = 127
        } else {
            var decoding = true
            while (decoding) {
                // A repeated key overwrites the earlier value and leaves its bit set.
                val index = composite.decodeElementIndex(serialDescriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> {
                        decoding = false
                    }

                    0 -> {
                        type = composite.decodeStringElement(serialDescriptor, 0)
                        seen = seen or 1
                    }

                    1 -> {
                        messageId = composite.decodeStringElement(serialDescriptor, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        sequence = composite.decodeIntElement(serialDescriptor, 2)
                        seen = seen or 0x4
                    }

                    3 -> {
                        sentAt = composite.decodeStringElement(serialDescriptor, 3)
                        seen = seen or 0x8
                    }

                    4 -> {
                        chunkIndex = composite.decodeIntElement(serialDescriptor, 4)
                        seen = seen or 0x10
                    }

                    5 -> {
                        sizeBytes = composite.decodeIntElement(serialDescriptor, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        data = composite.decodeStringElement(serialDescriptor, 6)
                        seen = seen or 0x40
                    }

                    else -> {
                        // Any index outside 0..6 aborts decoding.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        composite.endStructure(serialDescriptor)
        // 0x7E covers bits 1 to 6 and leaves out type. Example: an input missing only type and
        // sent_at gives seen 0x76, and 0x76 and 0x7E is 0x76, not 0x7E, so the exception reports
        // the missing field.
        if ((seen and 0x7E) != 0x7E) throwMissingFieldException(seen, 0x7E, serialDescriptor)
        // The !! operators are reached only after the mask check has proved that messageId, sentAt
        // and data were assigned.
        return AudioChunkMessage(type, messageId!!, sequence, sentAt!!, chunkIndex, sizeBytes, data!!)
    }

    override fun serialize(encoder: Encoder, value: AudioChunkMessage) {
        val serialDescriptor = descriptor
        val composite = encoder.beginStructure(serialDescriptor)
        // type is always written, as EncodeDefault asks, even by a format that skips defaults.
        composite.encodeStringElement(serialDescriptor, 0, value.type)

        // The other six elements have no default, so they are written unconditionally in index
        // order.
        composite.encodeStringElement(serialDescriptor, 1, value.messageId)
        composite.encodeIntElement(serialDescriptor, 2, value.sequence)
        composite.encodeStringElement(serialDescriptor, 3, value.sentAt)
        composite.encodeIntElement(serialDescriptor, 4, value.chunkIndex)
        composite.encodeIntElement(serialDescriptor, 5, value.sizeBytes)
        composite.encodeStringElement(serialDescriptor, 6, value.data)
        composite.endStructure(serialDescriptor)
    }
}
