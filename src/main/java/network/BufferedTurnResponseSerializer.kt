/*
 * Converts BufferedTurnResponse to and from a 17-element structure whose wire names are
 * snake_case, with every element optional. The descriptor fixes each element's index, and those
 * indices must stay the same in the decode branches, the encode lines and childSerializers.
 * deserialize reads the elements either in fixed order or in whatever order the format reports
 * them. serialize writes an element only when it differs from its default or when the format asks
 * for defaults. The file-level suppression lets the code reference the library's internal
 * serializer classes imported below.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package network

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/** BufferedTurnUsage has no hand-written serializer; the plugin generates its own. */
private val BufferedTurnUsageSerializer = BufferedTurnUsage.serializer()

/**
 * Opting in is needed because the descriptor and serializer classes used here are internal library
 * API.
 */
@OptIn(InternalSerializationApi::class)
object BufferedTurnResponseSerializer : GeneratedSerializer<BufferedTurnResponse> {
    // The order of addElement calls assigns indices 0 to 16, and the true argument marks each
    // element optional. Passing this lets the descriptor take each element's own descriptor from
    // childSerializers, so that array must follow the same order.
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.BufferedTurnResponse", this, 17).apply {
        // Elements 0, 10, 12 and 13 are Boolean; all others are nullable.
        addElement("ok", true)
        addElement("request_id", true)
        addElement("trace_id", true)
        addElement("session_id", true)
        addElement("turn_id", true)
        addElement("transport_mode", true)
        addElement("model", true)
        addElement("action", true)
        addElement("result_text", true)
        addElement("preview_text", true)
        addElement("degraded", true)
        addElement("result_source", true)
        addElement("repair_attempted", true)
        addElement("saw_tool_call", true)
        addElement("completion_mode", true)
        addElement("input_transcription", true)
        // usage is the highest index, 16, which is why the element count is 17 and the all-read
        // mask is 0x1ffff.
        addElement("usage", true)
    }

    // Reads the elements into locals, then builds the object with one constructor call. Any
    // element the input leaves out keeps its start value.
    override fun deserialize(decoder: Decoder): BufferedTurnResponse {
        val descriptor = descriptor
        // The structure opened here must be closed by endStructure after every element is read.
        val composite = decoder.beginStructure(descriptor)
        var requestId: String? = null
        var usage: BufferedTurnUsage? = null
        var traceId: String? = null
        var sessionId: String? = null
        var turnId: String? = null
        var transportMode: String? = null
        var model: String? = null
        var action: String? = null
        var resultText: String? = null
        var previewText: String? = null
        // These start values are the class defaults, kept for elements that never arrive. The
        // flags record which ones were actually read.
        var degraded: Boolean = false
        var resultSource: String? = null
        var repairAttempted: Boolean = false
        var sawToolCall: Boolean = false
        var completionMode: String? = null
        var inputTranscription: String? = null
        var ok = false
        // Bit i is set once element i has been read. For example, input with only "ok" and "usage"
        // gives 1 or 65536 = 0x10001.
        var flags = 0
        // A format returns true here only when it will deliver all 17 elements in index order. In
        // that case each one is read straight through, with no index lookup and null as the
        // previous value.
        if (composite.decodeSequentially()) {
            ok = composite.decodeBooleanElement(descriptor, 0)
            requestId = composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer, null)
            traceId = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, null)
            sessionId = composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer, null)
            turnId = composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer, null)
            transportMode = composite.decodeNullableSerializableElement(descriptor, 5, StringSerializer, null)
            model = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, null)
            action = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, null)
            resultText = composite.decodeNullableSerializableElement(descriptor, 8, StringSerializer, null)
            previewText = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, null)
            degraded = composite.decodeBooleanElement(descriptor, 10)
            resultSource = composite.decodeNullableSerializableElement(descriptor, 11, StringSerializer, null)
            repairAttempted = composite.decodeBooleanElement(descriptor, 12)
            sawToolCall = composite.decodeBooleanElement(descriptor, 13)
            completionMode = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, null)
            inputTranscription = composite.decodeNullableSerializableElement(descriptor, 15, StringSerializer, null)
            usage = composite.decodeNullableSerializableElement(descriptor, 16, BufferedTurnUsageSerializer, null)
            // 0x1ffff has the low 17 bits set, marking every element as read.
            flags = 0x1ffff
        } else {
            // Otherwise the format names each element's index as it arrives, and the loop ends
            // when it reports DECODE_DONE. An index outside 0..16 throws UnknownFieldException.
            var cont = true
            while (cont) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> cont = false
                    0 -> {
                        ok = composite.decodeBooleanElement(descriptor, 0)
                        flags = flags or 1
                    }
                    1 -> {
                        // The current value is passed as the previous one. If a key repeats, the
                        // later read replaces the local value.
                        requestId = composite.decodeNullableSerializableElement(descriptor, 1, StringSerializer, requestId)
                        flags = flags or 2
                    }
                    2 -> {
                        traceId = composite.decodeNullableSerializableElement(descriptor, 2, StringSerializer, traceId)
                        flags = flags or 4
                    }
                    3 -> {
                        sessionId = composite.decodeNullableSerializableElement(descriptor, 3, StringSerializer, sessionId)
                        flags = flags or 8
                    }
                    4 -> {
                        turnId = composite.decodeNullableSerializableElement(descriptor, 4, StringSerializer, turnId)
                        flags = flags or 16
                    }
                    5 -> {
                        transportMode = composite.decodeNullableSerializableElement(descriptor, 5, StringSerializer, transportMode)
                        flags = flags or 32
                    }
                    6 -> {
                        model = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, model)
                        flags = flags or 64
                    }
                    7 -> {
                        action = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, action)
                        flags = flags or 128
                    }
                    8 -> {
                        resultText = composite.decodeNullableSerializableElement(descriptor, 8, StringSerializer, resultText)
                        flags = flags or 256
                    }
                    9 -> {
                        previewText = composite.decodeNullableSerializableElement(descriptor, 9, StringSerializer, previewText)
                        flags = flags or 512
                    }
                    10 -> {
                        // Boolean elements take no previous value, so a repeated key also leaves
                        // the last value read.
                        degraded = composite.decodeBooleanElement(descriptor, 10)
                        flags = flags or 1024
                    }
                    11 -> {
                        resultSource = composite.decodeNullableSerializableElement(descriptor, 11, StringSerializer, resultSource)
                        flags = flags or 2048
                    }
                    12 -> {
                        repairAttempted = composite.decodeBooleanElement(descriptor, 12)
                        flags = flags or 4096
                    }
                    13 -> {
                        sawToolCall = composite.decodeBooleanElement(descriptor, 13)
                        flags = flags or 8192
                    }
                    14 -> {
                        completionMode = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, completionMode)
                        flags = flags or 16384
                    }
                    15 -> {
                        inputTranscription = composite.decodeNullableSerializableElement(descriptor, 15, StringSerializer, inputTranscription)
                        flags = flags or 32768
                    }
                    16 -> {
                        // The nested usage object is decoded by its plugin-generated serializer
                        // and receives any earlier value for the same key.
                        usage = composite.decodeNullableSerializableElement(descriptor, 16, BufferedTurnUsageSerializer, usage)
                        flags = flags or 65536
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Lets the format finish the structure after the last element, whichever branch was taken.
        composite.endStructure(descriptor)
        // Fields absent from the input keep their class defaults.
        return BufferedTurnResponse(
            ok = ok,
            requestId = requestId,
            traceId = traceId,
            sessionId = sessionId,
            turnId = turnId,
            transportMode = transportMode,
            model = model,
            action = action,
            resultText = resultText,
            previewText = previewText,
            degraded = degraded,
            resultSource = resultSource,
            repairAttempted = repairAttempted,
            sawToolCall = sawToolCall,
            completionMode = completionMode,
            inputTranscription = inputTranscription,
            usage = usage,
        )
    }

    // Each element is written when the format's shouldEncodeElementDefault returns true, or when
    // the value is not the class default of false or null. For example, with that check false for
    // every element, a value with only requestId = "r1" set writes just request_id.
    override fun serialize(encoder: Encoder, value: BufferedTurnResponse) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        // For a Boolean the default is false, so ok = true is always written, while ok = false is
        // written only if the format asks for defaults.
        if (composite.shouldEncodeElementDefault(descriptor, 0) || value.ok) composite.encodeBooleanElement(descriptor, 0, value.ok)
        // A null string counts as its default, so it is left out unless the format asks for
        // defaults, in which case it is written as null.
        if (composite.shouldEncodeElementDefault(descriptor, 1) || value.requestId != null) composite.encodeNullableSerializableElement(descriptor, 1, StringSerializer, value.requestId)
        if (composite.shouldEncodeElementDefault(descriptor, 2) || value.traceId != null) composite.encodeNullableSerializableElement(descriptor, 2, StringSerializer, value.traceId)
        if (composite.shouldEncodeElementDefault(descriptor, 3) || value.sessionId != null) composite.encodeNullableSerializableElement(descriptor, 3, StringSerializer, value.sessionId)
        if (composite.shouldEncodeElementDefault(descriptor, 4) || value.turnId != null) composite.encodeNullableSerializableElement(descriptor, 4, StringSerializer, value.turnId)
        if (composite.shouldEncodeElementDefault(descriptor, 5) || value.transportMode != null) composite.encodeNullableSerializableElement(descriptor, 5, StringSerializer, value.transportMode)
        if (composite.shouldEncodeElementDefault(descriptor, 6) || value.model != null) composite.encodeNullableSerializableElement(descriptor, 6, StringSerializer, value.model)
        if (composite.shouldEncodeElementDefault(descriptor, 7) || value.action != null) composite.encodeNullableSerializableElement(descriptor, 7, StringSerializer, value.action)
        if (composite.shouldEncodeElementDefault(descriptor, 8) || value.resultText != null) composite.encodeNullableSerializableElement(descriptor, 8, StringSerializer, value.resultText)
        if (composite.shouldEncodeElementDefault(descriptor, 9) || value.previewText != null) composite.encodeNullableSerializableElement(descriptor, 9, StringSerializer, value.previewText)
        if (composite.shouldEncodeElementDefault(descriptor, 10) || value.degraded) composite.encodeBooleanElement(descriptor, 10, value.degraded)
        if (composite.shouldEncodeElementDefault(descriptor, 11) || value.resultSource != null) composite.encodeNullableSerializableElement(descriptor, 11, StringSerializer, value.resultSource)
        if (composite.shouldEncodeElementDefault(descriptor, 12) || value.repairAttempted) composite.encodeBooleanElement(descriptor, 12, value.repairAttempted)
        if (composite.shouldEncodeElementDefault(descriptor, 13) || value.sawToolCall) composite.encodeBooleanElement(descriptor, 13, value.sawToolCall)
        if (composite.shouldEncodeElementDefault(descriptor, 14) || value.completionMode != null) composite.encodeNullableSerializableElement(descriptor, 14, StringSerializer, value.completionMode)
        if (composite.shouldEncodeElementDefault(descriptor, 15) || value.inputTranscription != null) composite.encodeNullableSerializableElement(descriptor, 15, StringSerializer, value.inputTranscription)
        // usage goes through the same nullable path as the strings, with
        // BufferedTurnUsageSerializer handling the nested fields.
        if (composite.shouldEncodeElementDefault(descriptor, 16) || value.usage != null) composite.encodeNullableSerializableElement(descriptor, 16, BufferedTurnUsageSerializer, value.usage)
        // Closes the structure opened at the top of serialize.
        composite.endStructure(descriptor)
    }

    // One serializer per element, in the same index order as the descriptor: Boolean at 0, 10, 12
    // and 13, nullable String elsewhere, and nullable usage at 16. A mismatch here would give the
    // descriptor wrong element types.
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BooleanSerializer,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        StringSerializer.nullable,
        BooleanSerializer,
        StringSerializer.nullable,
        BooleanSerializer,
        BooleanSerializer,
        StringSerializer.nullable,
        StringSerializer.nullable,
        BufferedTurnUsageSerializer.nullable,
    )
}
