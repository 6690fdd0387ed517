/*
 * Converts SystemErrorMessage to and from any kotlinx.serialization format as a seven-element
 * structure in which every element is optional. The descriptor fixes element names and indices,
 * and childSerializers, deserialize and serialize all follow those indices, so reordering any one
 * breaks the others. Decoding accepts elements sequentially or in any order and never rejects a
 * missing element. Absent elements fall back to type "system_error", null strings and retryable
 * false. Encoding omits an element whose value equals that fallback unless the format asks for
 * defaults.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SystemErrorMessageSerializer : GeneratedSerializer<SystemErrorMessage> {
    /**
     * Every element is marked optional, so an input with any subset of these keys, including none,
     * is a valid message.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.SystemErrorMessage", this, 7).also {
        it.addElement("type", true)
        it.addElement("session_id", true)
        it.addElement("trace_id", true)
        it.addElement("turn_id", true)
        it.addElement("message", true)
        it.addElement("code", true)
        it.addElement("retryable", true)
    }

    /**
     * The order matches the descriptor: String for type, nullable String for the five text fields,
     * and Boolean for retryable.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        return arrayOf(stringSerializer, stringSerializer.nullable,
            stringSerializer.nullable, stringSerializer.nullable,
            stringSerializer.nullable, stringSerializer.nullable, Boolean.serializer())
    }

    override fun deserialize(decoder: Decoder): SystemErrorMessage {
        val serialDescriptor = descriptor
        val composite = decoder.beginStructure(serialDescriptor)
        // These starting values are the fallbacks for absent elements. serialize compares against
        // the same values to decide what to omit.
        var retryable = false
        var type = "system_error"
        var sessionId: String? = null
        var traceId: String? = null
        var turnId: String? = null
        var message: String? = null
        var code: String? = null
        // Bit mask of the elements read; the class checks it for missing fields.
        var seen = 0
        // Sequential formats supply every element in order, so each one is read directly. Passing
        // null as the previous value means there is no earlier value to merge with.
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(serialDescriptor, 0)
            sessionId = composite.decodeNullableSerializableElement(serialDescriptor, 1, String.serializer(), null)
            traceId = composite.decodeNullableSerializableElement(serialDescriptor, 2, String.serializer(), null)
            turnId = composite.decodeNullableSerializableElement(serialDescriptor, 3, String.serializer(), null)
            message = composite.decodeNullableSerializableElement(serialDescriptor, 4, String.serializer(), null)
            code = composite.decodeNullableSerializableElement(serialDescriptor, 5, String.serializer(), null)
            retryable = composite.decodeBooleanElement(serialDescriptor, 6)
            seen = 127
        } else {
            var decoding = true
            while (decoding) {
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
                        // The current value is passed as the previous one. For a repeated key, the
                        // newly decoded string replaces it.
                        sessionId = composite.decodeNullableSerializableElement(serialDescriptor, 1, String.serializer(), sessionId)
                        seen = seen or 0x2
                    }

                    2 -> {
                        traceId = composite.decodeNullableSerializableElement(serialDescriptor, 2, String.serializer(), traceId)
                        seen = seen or 0x4
                    }

                    3 -> {
                        turnId = composite.decodeNullableSerializableElement(serialDescriptor, 3, String.serializer(), turnId)
                        seen = seen or 0x8
                    }

                    4 -> {
                        message = composite.decodeNullableSerializableElement(serialDescriptor, 4, String.serializer(), message)
                        seen = seen or 0x10
                    }

                    5 -> {
                        code = composite.decodeNullableSerializableElement(serialDescriptor, 5, String.serializer(), code)
                        seen = seen or 0x20
                    }

                    6 -> {
                        retryable = composite.decodeBooleanElement(serialDescriptor, 6)
                        seen = seen or 0x40
                    }

                    else -> {
                        // Any index outside 0..6 aborts decoding. No missing-field check follows,
                        // unlike serializers with required elements.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        composite.endStructure(serialDescriptor)
        // Unread fields keep the class defaults they started with.
        return SystemErrorMessage(type, sessionId, traceId, turnId, message, code, retryable)
    }

    override fun serialize(encoder: Encoder, value: SystemErrorMessage) {
        val serialDescriptor = descriptor
        val composite = encoder.beginStructure(serialDescriptor)
        // shouldEncodeElementDefault reports whether the format wants default-valued elements
        // written; with Json this is the encodeDefaults setting. Example with it false: a message
        // with type "system_error", code "E1", all other strings null and retryable false encodes
        // only code.
        if (composite.shouldEncodeElementDefault(serialDescriptor, 0) || value.type != "system_error") {
            composite.encodeStringElement(serialDescriptor, 0, value.type)
        }

        if (composite.shouldEncodeElementDefault(serialDescriptor, 1) || value.sessionId != null) {
            composite.encodeNullableSerializableElement(serialDescriptor, 1, String.serializer(), value.sessionId)
        }

        if (composite.shouldEncodeElementDefault(serialDescriptor, 2) || value.traceId != null) {
            composite.encodeNullableSerializableElement(serialDescriptor, 2, String.serializer(), value.traceId)
        }

        if (composite.shouldEncodeElementDefault(serialDescriptor, 3) || value.turnId != null) {
            composite.encodeNullableSerializableElement(serialDescriptor, 3, String.serializer(), value.turnId)
        }

        if (composite.shouldEncodeElementDefault(serialDescriptor, 4) || value.message != null) {
            composite.encodeNullableSerializableElement(serialDescriptor, 4, String.serializer(), value.message)
        }

        if (composite.shouldEncodeElementDefault(serialDescriptor, 5) || value.code != null) {
            composite.encodeNullableSerializableElement(serialDescriptor, 5, String.serializer(), value.code)
        }

        // This is the same test inverted. When the format skips defaults and retryable is false,
        // the structure is closed without writing element 6. endStructure has to run on both
        // exits.
        if (!composite.shouldEncodeElementDefault(serialDescriptor, 6) && !value.retryable) {
            composite.endStructure(serialDescriptor)
            return
        }

        composite.encodeBooleanElement(serialDescriptor, 6, value.retryable)
        composite.endStructure(serialDescriptor)
    }
}
