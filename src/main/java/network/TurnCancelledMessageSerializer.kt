/*
 * Hand-written serializer that maps seven JSON keys to the fields of TurnCancelledMessage by
 * index. Decoding starts from default values, overwrites whichever keys arrive, then builds the
 * message. Encoding skips values equal to those defaults unless the format asks for defaults. The
 * descriptor order, the childSerializers order and the indices used in deserialize and serialize
 * must all agree.
 */
package network

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * Implementing GeneratedSerializer requires this opt-in, since that interface is internal
 * serialization API.
 */
@OptIn(InternalSerializationApi::class)
object TurnCancelledMessageSerializer : GeneratedSerializer<TurnCancelledMessage> {
    /**
     * Element order fixes the indices 0 to 6 used below; isOptional lets any key be absent from
     * the input.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("xyz.bridevel.ime.network.TurnCancelledMessage") {
            element<String>("type", isOptional = true)
            element<String?>("session_id", isOptional = true)
            element<String?>("trace_id", isOptional = true)
            element<String?>("turn_id", isOptional = true)
            element<String?>("cancelled_turn_id", isOptional = true)
            element<String?>("reason", isOptional = true)
            // applied is a non-null Boolean whose default, true, is set in deserialize rather than
            // here.
            element<Boolean>("applied", isOptional = true)
        }

    /**
     * Must list one serializer per descriptor element, in the same order, with nullability
     * matching each element.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        String.serializer().nullable,
        Boolean.serializer()
    )

    override fun deserialize(decoder: Decoder): TurnCancelledMessage = decoder.decodeStructure(descriptor) {
        // These starting values are what the message gets for any key the input lacks.
        var type = "turn_cancelled"
        var sessionId: String? = null
        var traceId: String? = null
        var turnId: String? = null
        var cancelledTurnId: String? = null
        var reason: String? = null
        var applied = true

        // Only formats that promise every element in declaration order take this branch; others
        // read keys in any order through the loop below.
        if (decodeSequentially()) {
            // All elements are present and in declaration order
            type = decodeStringElement(descriptor, 0)
            sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
            traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
            turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
            cancelledTurnId = decodeNullableSerializableElement(descriptor, 4, String.serializer(), null)
            reason = decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
            applied = decodeBooleanElement(descriptor, 6)
        } else {
            // Each key found is matched by index and overwrites its default, so
            // {"type":"turn_cancelled","reason":"user"} yields applied=true and null ids.
            while (true) {
                // Any index outside 0 to 6 aborts decoding with a SerializationException.
                when (val index = decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> type = decodeStringElement(descriptor, 0)
                    1 -> sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer(), sessionId)
                    2 -> traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer(), traceId)
                    3 -> turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer(), turnId)
                    4 -> cancelledTurnId = decodeNullableSerializableElement(descriptor, 4, String.serializer(), cancelledTurnId)
                    5 -> reason = decodeNullableSerializableElement(descriptor, 5, String.serializer(), reason)
                    6 -> applied = decodeBooleanElement(descriptor, 6)
                    else -> throw SerializationException("Unknown index $index")
                }
            }
        }

        TurnCancelledMessage(
            type = type,
            sessionId = sessionId,
            traceId = traceId,
            turnId = turnId,
            cancelledTurnId = cancelledTurnId,
            reason = reason,
            applied = applied
        )
    }

    /**
     * Writes each element only when the format wants defaults or the value differs from the
     * default that deserialize assumes, so omitted keys decode back to the same value.
     */
    override fun serialize(encoder: Encoder, value: TurnCancelledMessage) {
        encoder.encodeStructure(descriptor) {
            // type is left out when it is "turn_cancelled", which deserialize restores.
            if (shouldEncodeElementDefault(descriptor, 0) || value.type != "turn_cancelled") {
                encodeStringElement(descriptor, 0, value.type)
            }
            if (shouldEncodeElementDefault(descriptor, 1) || value.sessionId != null) {
                encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.sessionId)
            }
            if (shouldEncodeElementDefault(descriptor, 2) || value.traceId != null) {
                encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.traceId)
            }
            if (shouldEncodeElementDefault(descriptor, 3) || value.turnId != null) {
                encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.turnId)
            }
            if (shouldEncodeElementDefault(descriptor, 4) || value.cancelledTurnId != null) {
                encodeNullableSerializableElement(descriptor, 4, String.serializer(), value.cancelledTurnId)
            }
            if (shouldEncodeElementDefault(descriptor, 5) || value.reason != null) {
                encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.reason)
            }
            // applied is written only when false unless defaults are requested; for example,
            // applied=true with defaults off emits no key, and decoding restores true.
            if (shouldEncodeElementDefault(descriptor, 6) || !value.applied) {
                encodeBooleanElement(descriptor, 6, value.applied)
            }
        }
    }
}
