/*
 * Hand-written kotlinx.serialization serializer for CancelTurnMessage, built on the same internal
 * API the plugin uses. The descriptor fixes six element indexes (0 to 5), and deserialize,
 * serialize and childSerializers all rely on that order. Decoding fills locals that start from the
 * defaults and records each element it reads in a bit mask. It then rejects input that lacks any
 * required element before building the message. Encoding writes elements 0 to 4 every time and
 * writes reason only when the format or the value calls for it.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Serializer for [CancelTurnMessage]; `type` and `reason` are only written when they differ
 * from their defaults (or the format asks for defaults).
 */
object CancelTurnMessageSerializer : GeneratedSerializer<CancelTurnMessage> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.CancelTurnMessage", this, 6).apply {
            // The second argument marks an element optional: type and reason have defaults and may
            // be absent, while message_id, sequence, sent_at and turn_id are required.
            addElement("type", true)
            addElement("message_id", false)
            addElement("sequence", false)
            addElement("sent_at", false)
            addElement("turn_id", false)
            addElement("reason", true)
        }

    override fun deserialize(decoder: Decoder): CancelTurnMessage {
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        var type = "cancel_turn"
        var messageId: String? = null
        var sequence = 0
        var sentAt: String? = null
        var turnId: String? = null
        var reason = "client_cancelled"
        // Bit mask of the elements that were present in the input.
        var seen = 0
        // Formats that report sequential decoding deliver every element in descriptor order, so
        // all six are read by index and the mask is set to 0x3F, bits 0 to 5.
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(descriptor, 0)
            messageId = composite.decodeStringElement(descriptor, 1)
            sequence = composite.decodeIntElement(descriptor, 2)
            sentAt = composite.decodeStringElement(descriptor, 3)
            turnId = composite.decodeStringElement(descriptor, 4)
            reason = composite.decodeStringElement(descriptor, 5)
            seen = 0x3F
        } else {
            var reading = true
            while (reading) {
                // Elements can arrive in any order, and each index i sets bit 1 shl i; for
                // example, index 3 (sent_at) sets 0x08.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> {
                        type = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 0x01
                    }
                    1 -> {
                        messageId = composite.decodeStringElement(descriptor, 1)
                        seen = seen or 0x02
                    }
                    2 -> {
                        sequence = composite.decodeIntElement(descriptor, 2)
                        seen = seen or 0x04
                    }
                    3 -> {
                        sentAt = composite.decodeStringElement(descriptor, 3)
                        seen = seen or 0x08
                    }
                    4 -> {
                        turnId = composite.decodeStringElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        reason = composite.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure is closed before validation, so a missing field is reported only after the
        // whole input has been consumed.
        composite.endStructure(descriptor)
        // The presence mask reports the required elements that never arrived.
        if ((seen and 0x1E) != 0x1E) throwMissingFieldException(seen, 0x1E, descriptor)
        // 0x1E covers bits 1 to 4, the required elements. Input without sent_at leaves seen at
        // 0x17, and 0x17 and 0x1E gives 0x16, so it fails the check above. Once the check passes,
        // messageId, sentAt and turnId have all been assigned and the non-null assertions hold.
        return CancelTurnMessage(type, messageId!!, sequence, sentAt!!, turnId!!, reason)
    }

    override fun serialize(encoder: Encoder, value: CancelTurnMessage) {
        val composite: CompositeEncoder = encoder.beginStructure(descriptor)
        // type is always written, so the receiver knows the message even from a format that skips
        // defaults.
        composite.encodeStringElement(descriptor, 0, value.type)
        composite.encodeStringElement(descriptor, 1, value.messageId)
        composite.encodeIntElement(descriptor, 2, value.sequence)
        composite.encodeStringElement(descriptor, 3, value.sentAt)
        composite.encodeStringElement(descriptor, 4, value.turnId)
        // Omitted when it equals "client_cancelled", unless the format is set to encode defaults.
        if (composite.shouldEncodeElementDefault(descriptor, 5) || value.reason != "client_cancelled") {
            composite.encodeStringElement(descriptor, 5, value.reason)
        }
        composite.endStructure(descriptor)
    }

    /**
     * The entries line up with descriptor indexes 0 to 5; only sequence, at index 2, is an Int.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(
            StringSerializer,
            StringSerializer,
            IntSerializer,
            StringSerializer,
            StringSerializer,
            StringSerializer,
        )
}
