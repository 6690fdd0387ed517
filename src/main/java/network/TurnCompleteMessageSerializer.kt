/*
 * Converts TurnCompleteMessage to and from kotlinx.serialization formats through a seven-element
 * descriptor, whose order sets the index used by childSerializers, the decode branches and the
 * encode calls. deserialize gives every field a default value first. It then reads the elements
 * either all in order or as the decoder reports them, and builds the message from the values it
 * ends with. serialize leaves out any element still at that default unless the format asks for
 * defaults, so the literals in both methods have to match.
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
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Serializer for TurnCompleteMessage. Element indices 0..6 must stay aligned across the
 * descriptor, childSerializers, the decode branches, the seenMask bits and the encode calls.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object TurnCompleteMessageSerializer : GeneratedSerializer<TurnCompleteMessage> {
  /**
   * All seven keys are marked optional with true; because the decode loop never requires a key,
   * input holding only some of them, or none, still yields a message.
   */
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.TurnCompleteMessage", this, 7).also {
        it.addElement("type", true)
        it.addElement("session_id", true)
        it.addElement("trace_id", true)
        it.addElement("turn_id", true)
        it.addElement("saw_tool_call", true)
        it.addElement("input_transcription", true)
        it.addElement("completion_mode", true)
      }

  /**
   * Index 0 is a non-null String and index 4 a Boolean; the other five are nullable Strings.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer(),
      String.serializer().nullable,
      String.serializer().nullable,
      String.serializer().nullable,
      Boolean.serializer(),
      String.serializer().nullable,
      String.serializer().nullable,
  )

  override fun deserialize(decoder: Decoder): TurnCompleteMessage = decoder.decodeStructure(descriptor) {
    // Missing keys keep these values, which serialize also tests against; input holding only
    // turn_id decodes with type "turn_complete", sawToolCall false and the other strings null.
    var type = "turn_complete"
    var sessionId: String? = null
    var traceId: String? = null
    var turnId: String? = null
    var sawToolCall = false
    var inputTranscription: String? = null
    var completionMode: String? = null
    // Bit mask of the elements that were present in the input
    var seenMask = 0
    // Sequential mode reads all seven elements in index order with no index lookups, passing null
    // as the previous value for each nullable String.
    if (decodeSequentially()) {
      type = decodeStringElement(descriptor, 0)
      sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
      traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
      turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
      sawToolCall = decodeBooleanElement(descriptor, 4)
      inputTranscription = decodeNullableSerializableElement(descriptor, 5, String.serializer(), null)
      completionMode = decodeNullableSerializableElement(descriptor, 6, String.serializer(), null)
      // 127 is 0x7F, one bit for each of the seven elements read above.
      seenMask = 127
    } else {
      while (true) {
        val index = decodeElementIndex(descriptor)
        // Keys may arrive in any order and a repeated key overwrites the earlier value; any index
        // outside 0..6 other than DECODE_DONE throws UnknownFieldException.
        when (index) {
            CompositeDecoder.DECODE_DONE -> break
            0 -> { type = decodeStringElement(descriptor, 0); seenMask = (seenMask or 0x1) }
            1 -> { sessionId = decodeNullableSerializableElement(descriptor, 1, String.serializer(), sessionId); seenMask = (seenMask or 0x2) }
            2 -> { traceId = decodeNullableSerializableElement(descriptor, 2, String.serializer(), traceId); seenMask = (seenMask or 0x4) }
            3 -> { turnId = decodeNullableSerializableElement(descriptor, 3, String.serializer(), turnId); seenMask = (seenMask or 0x8) }
            4 -> { sawToolCall = decodeBooleanElement(descriptor, 4); seenMask = (seenMask or 0x10) }
            5 -> { inputTranscription = decodeNullableSerializableElement(descriptor, 5, String.serializer(), inputTranscription); seenMask = (seenMask or 0x20) }
            6 -> { completionMode = decodeNullableSerializableElement(descriptor, 6, String.serializer(), completionMode); seenMask = (seenMask or 0x40) }
            else -> throw UnknownFieldException(index)
        }
      }
    }
    // The argument order follows the constructor. Reordering the String? arguments would still
    // compile but swap the fields.
    TurnCompleteMessage(type, sessionId, traceId, turnId, sawToolCall, inputTranscription, completionMode)
  }

  override fun serialize(encoder: Encoder, value: TurnCompleteMessage) = encoder.encodeStructure(descriptor) {
    // With defaults not requested, a message whose type is "turn_complete" has no type key at all,
    // and decoding restores that value; only another type string is written.
    if (shouldEncodeElementDefault(descriptor, 0) || value.type != "turn_complete") {
      encodeStringElement(descriptor, 0, value.type)
    }

    // Nullable Strings are written only when non-null, or as explicit nulls when defaults are
    // requested; indices 2, 3, 5 and 6 follow the same rule.
    if (shouldEncodeElementDefault(descriptor, 1) || value.sessionId != null) {
      encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.sessionId)
    }

    if (shouldEncodeElementDefault(descriptor, 2) || value.traceId != null) {
      encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.traceId)
    }

    if (shouldEncodeElementDefault(descriptor, 3) || value.turnId != null) {
      encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.turnId)
    }

    // sawToolCall starts as false in deserialize, so it appears in the output only when true
    // unless defaults are requested.
    if (shouldEncodeElementDefault(descriptor, 4) || value.sawToolCall) {
      encodeBooleanElement(descriptor, 4, value.sawToolCall)
    }

    if (shouldEncodeElementDefault(descriptor, 5) || value.inputTranscription != null) {
      encodeNullableSerializableElement(descriptor, 5, String.serializer(), value.inputTranscription)
    }

    if (shouldEncodeElementDefault(descriptor, 6) || value.completionMode != null) {
      encodeNullableSerializableElement(descriptor, 6, String.serializer(), value.completionMode)
    }
  }
}
