/*
 * Serializes InterruptedMessage, whose four keys (type, session_id, trace_id and turn_id) may all
 * be absent. serialize skips a field that holds its default unless the format asks for defaults.
 * deserialize reads the fields either in a fixed order or by index, then puts "interrupted" in
 * place of a missing type. The descriptor, both methods and childSerializers all use the same
 * element indices 0–3. The file-level suppression lets the object use the internal
 * GeneratedSerializer and PluginGeneratedSerialDescriptor types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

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
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object InterruptedMessageSerializer : GeneratedSerializer<InterruptedMessage> {
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.InterruptedMessage", this, 4).apply {
            // Optional elements let a decode succeed when the key is missing, leaving the default
            // to deserialize.
            addElement("type", isOptional = true)
            addElement("session_id", isOptional = true)
            addElement("trace_id", isOptional = true)
            addElement("turn_id", isOptional = true)
        }

    override fun serialize(encoder: Encoder, value: InterruptedMessage) {
        encoder.encodeStructure(descriptor) {
            // Fields holding their default value are written only when the format asks for defaults.
            if (shouldEncodeElementDefault(descriptor, 0) || value.type != "interrupted") {
                // Example: with default encoding off, type "interrupted" is left out and restored
                // on decode, while a type of "x" is always written.
                encodeStringElement(descriptor, 0, value.type)
            }
            if (shouldEncodeElementDefault(descriptor, 1) || value.sessionId != null) {
                // The nullable serializer lets an explicit null be written when defaults are
                // encoded and sessionId is null.
                encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.sessionId)
            }
            if (shouldEncodeElementDefault(descriptor, 2) || value.traceId != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.traceId)
            }
            if (shouldEncodeElementDefault(descriptor, 3) || value.turnId != null) {
                encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.turnId)
            }
        }
    }

    override fun deserialize(decoder: Decoder): InterruptedMessage {
        return decoder.decodeStructure(descriptor) {
            var type: String? = null
            var sessionId: String? = null
            var traceId: String? = null
            var turnId: String? = null
            if (decodeSequentially()) {
                // Sequential formats deliver every element in declaration order.
                type = decodeStringElement(descriptor, 0)
                sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer())
                traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer())
                turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer())
            } else {
                // Keyed formats may send any subset of keys in any order, so the loop runs until
                // DECODE_DONE and keeps the last value read for a repeated key.
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> type = decodeStringElement(descriptor, 0)
                        1 -> sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer(), sessionId)
                        2 -> traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer(), traceId)
                        3 -> turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer(), turnId)
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // A missing type becomes "interrupted", and missing IDs stay null, which matches the
            // defaults serialize leaves out.
            InterruptedMessage(
                type = type ?: "interrupted",
                sessionId = sessionId,
                traceId = traceId,
                turnId = turnId,
            )
        }
    }

    /**
     * Entries follow the descriptor indices, and only type is non-null because it is read with
     * decodeStringElement.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        return arrayOf(stringSerializer, stringSerializer.nullable, stringSerializer.nullable, stringSerializer.nullable)
    }
}
