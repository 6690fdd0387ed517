/*
 * Serializes and deserializes ToolCallMessage by hand, in the shape the serialization plugin
 * generates, which is why it suppresses visibility checks and opts in to internal API. The
 * descriptor lists ten optional elements whose indices tie together childSerializers, both decode
 * branches and the encode steps, so any field change must update all four in the same order.
 * Decoding starts from defaults and overwrites each field the input contains. Encoding writes a
 * field only when its value differs from that same default or the format asks for defaults, so
 * decoding an omitted field restores the value that was written.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package network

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

object ToolCallMessageSerializer : GeneratedSerializer<ToolCallMessage> {
    /**
     * The first argument is the serial name the format sees and 10 is the element count; each true
     * marks an element optional, so a missing key is not an error.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.ToolCallMessage", this, 10).apply {
            // The order of addElement calls fixes indices 0 to 9 used below; the names are the
            // keys on the wire.
            addElement("type", true)
            addElement("session_id", true)
            addElement("trace_id", true)
            addElement("turn_id", true)
            addElement("action", true)
            addElement("result_text", true)
            addElement("preview_text", true)
            addElement("degraded", true)
            addElement("result_source", true)
            addElement("repair_attempted", true)
        }

    /**
     * Returns one serializer per element in descriptor order. type, action, result_text and
     * preview_text are non-null strings, degraded and repair_attempted are booleans, and the rest
     * are nullable strings.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        val stringSerializer = String.serializer()
        val nullableStringSerializer = stringSerializer.nullable
        val booleanSerializer = Boolean.serializer()
        return arrayOf(
            stringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            nullableStringSerializer,
            stringSerializer,
            stringSerializer,
            stringSerializer,
            booleanSerializer,
            nullableStringSerializer,
            booleanSerializer,
        )
    }

    override fun deserialize(decoder: Decoder): ToolCallMessage {
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        // Nullable elements use the plain String serializer through
        // decodeNullableSerializableElement, which reads the null marker itself.
        val stringSerializer = String.serializer()

        // Fields absent from the input keep the class defaults.
        var type = "tool_call"
        var sessionId: String? = null
        var traceId: String? = null
        var turnId: String? = null
        var action = "replace"
        var resultText = ""
        var previewText = ""
        var degraded = false
        var resultSource: String? = null
        var repairAttempted = false

        // A format that reports sequential decoding delivers every element in index order, so all
        // ten are read directly without index lookups.
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(descriptor, 0)
            sessionId = composite.decodeNullableSerializableElement(descriptor, 1, stringSerializer, null)
            traceId = composite.decodeNullableSerializableElement(descriptor, 2, stringSerializer, null)
            turnId = composite.decodeNullableSerializableElement(descriptor, 3, stringSerializer, null)
            action = composite.decodeStringElement(descriptor, 4)
            resultText = composite.decodeStringElement(descriptor, 5)
            previewText = composite.decodeStringElement(descriptor, 6)
            degraded = composite.decodeBooleanElement(descriptor, 7)
            resultSource = composite.decodeNullableSerializableElement(descriptor, 8, stringSerializer, null)
            repairAttempted = composite.decodeBooleanElement(descriptor, 9)
        } else {
            // Otherwise keys arrive in whatever order the input has, and each one overwrites its
            // variable. For example, input holding only "action":"insert" leaves type "tool_call",
            // resultText empty and degraded false.
            var done = false
            while (!done) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    // DECODE_DONE ends the loop; any index outside 0 to 9 throws
                    // UnknownFieldException.
                    CompositeDecoder.DECODE_DONE -> done = true
                    0 -> type = composite.decodeStringElement(descriptor, 0)
                    1 -> sessionId = composite.decodeNullableSerializableElement(descriptor, 1, stringSerializer, sessionId)
                    2 -> traceId = composite.decodeNullableSerializableElement(descriptor, 2, stringSerializer, traceId)
                    3 -> turnId = composite.decodeNullableSerializableElement(descriptor, 3, stringSerializer, turnId)
                    4 -> action = composite.decodeStringElement(descriptor, 4)
                    5 -> resultText = composite.decodeStringElement(descriptor, 5)
                    6 -> previewText = composite.decodeStringElement(descriptor, 6)
                    7 -> degraded = composite.decodeBooleanElement(descriptor, 7)
                    8 -> resultSource = composite.decodeNullableSerializableElement(descriptor, 8, stringSerializer, resultSource)
                    9 -> repairAttempted = composite.decodeBooleanElement(descriptor, 9)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Called after all elements are read, so the format can finish the object before the
        // instance is built.
        composite.endStructure(descriptor)

        return ToolCallMessage(
            type = type,
            sessionId = sessionId,
            traceId = traceId,
            turnId = turnId,
            action = action,
            resultText = resultText,
            previewText = previewText,
            degraded = degraded,
            resultSource = resultSource,
            repairAttempted = repairAttempted,
        )
    }

    /**
     * Writes the elements in index order; each one is written only when the check before it
     * passes.
     */
    override fun serialize(encoder: Encoder, value: ToolCallMessage) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        val stringSerializer = String.serializer()

        // An element is written when the format requires defaults or the value differs from the
        // default that deserialize starts with. With defaults off, type "tool_call" is omitted and
        // decodes back to "tool_call".
        val shouldEncodeType = composite.shouldEncodeElementDefault(descriptor, 0) || value.type != "tool_call"
        if (shouldEncodeType) composite.encodeStringElement(descriptor, 0, value.type)

        // Nullable fields follow the same rule with null as the default, so a null field and an
        // absent one decode alike.
        val shouldEncodeSessionId = composite.shouldEncodeElementDefault(descriptor, 1) || value.sessionId != null
        if (shouldEncodeSessionId) composite.encodeNullableSerializableElement(descriptor, 1, stringSerializer, value.sessionId)

        val shouldEncodeTraceId = composite.shouldEncodeElementDefault(descriptor, 2) || value.traceId != null
        if (shouldEncodeTraceId) composite.encodeNullableSerializableElement(descriptor, 2, stringSerializer, value.traceId)

        val shouldEncodeTurnId = composite.shouldEncodeElementDefault(descriptor, 3) || value.turnId != null
        if (shouldEncodeTurnId) composite.encodeNullableSerializableElement(descriptor, 3, stringSerializer, value.turnId)

        // These string defaults, "replace" and the empty string, must match the starting values in
        // deserialize, or a value that was omitted would decode as something else.
        val shouldEncodeAction = composite.shouldEncodeElementDefault(descriptor, 4) || value.action != "replace"
        if (shouldEncodeAction) composite.encodeStringElement(descriptor, 4, value.action)

        val shouldEncodeResultText = composite.shouldEncodeElementDefault(descriptor, 5) || value.resultText != ""
        if (shouldEncodeResultText) composite.encodeStringElement(descriptor, 5, value.resultText)

        val shouldEncodePreviewText = composite.shouldEncodeElementDefault(descriptor, 6) || value.previewText != ""
        if (shouldEncodePreviewText) composite.encodeStringElement(descriptor, 6, value.previewText)

        // For booleans the default is false, so only true is written unless defaults are forced.
        val shouldEncodeDegraded = composite.shouldEncodeElementDefault(descriptor, 7) || value.degraded
        if (shouldEncodeDegraded) composite.encodeBooleanElement(descriptor, 7, value.degraded)

        val shouldEncodeResultSource = composite.shouldEncodeElementDefault(descriptor, 8) || value.resultSource != null
        if (shouldEncodeResultSource) composite.encodeNullableSerializableElement(descriptor, 8, stringSerializer, value.resultSource)

        val shouldEncodeRepairAttempted = composite.shouldEncodeElementDefault(descriptor, 9) || value.repairAttempted
        if (shouldEncodeRepairAttempted) composite.encodeBooleanElement(descriptor, 9, value.repairAttempted)

        // Closes the object after all ten checks have run.
        composite.endStructure(descriptor)
    }
}
