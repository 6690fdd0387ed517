/*
 * Converts PerformancePolicyResponse to and from kotlinx.serialization formats through one
 * eight-element descriptor, whose element order fixes the index that childSerializers, the decode
 * branches and the encode calls all rely on. deserialize starts each field at a default value. It
 * then reads either every element in order or only the indices the decoder reports, overwriting
 * just those fields. serialize skips an element whose value equals that same default unless the
 * format asks for defaults, so the literals in both methods must agree.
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
 * Serializer for PerformancePolicyResponse. Element indices 0..7 must stay aligned across the
 * descriptor, childSerializers, the decode branches, the seenMask bits and the encode calls.
 */
@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object PerformancePolicyResponseSerializer : GeneratedSerializer<PerformancePolicyResponse> {
  /**
   * The element names are the keys the format reads and writes, and true marks each one optional;
   * the count 8 must match the eight addElement calls.
   */
  override val descriptor: SerialDescriptor =
      PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.PerformancePolicyResponse", this, 8).also {
        it.addElement("live_idle_keepalive_ms", true)
        it.addElement("gemini_prewarm_window_ms", true)
        it.addElement("gemini_live_max_output_tokens", true)
        it.addElement("gemini_live_temperature", true)
        it.addElement("gemini_live_thinking_level", true)
        it.addElement("gemini_live_include_thoughts", true)
        it.addElement("cancel_turn_reuse_enabled", true)
        it.addElement("post_turn_prewarm_enabled", true)
      }

  /**
   * One serializer per element in index order; only index 2 is nullable, matching the Int? token
   * count that starts as null.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      Long.serializer(),
      Long.serializer(),
      Int.serializer().nullable,
      Double.serializer(),
      String.serializer(),
      Boolean.serializer(),
      Boolean.serializer(),
      Boolean.serializer(),
  )

  override fun deserialize(decoder: Decoder): PerformancePolicyResponse = decoder.decodeStructure(descriptor) {
    // These starting literals must equal the ones tested in serialize: if this block started the
    // thinking level at "high" while serialize still checked "medium", a "medium" policy would be
    // left out on encode and read back as "high".
    var liveIdleKeepaliveMs = 0L
    var geminiPrewarmWindowMs = 0L
    var geminiLiveMaxOutputTokens: Int? = null
    var geminiLiveTemperature = 0.0
    var geminiLiveThinkingLevel = "medium"
    var geminiLiveIncludeThoughts = false
    var cancelTurnReuseEnabled = false
    var postTurnPrewarmEnabled = false
    // Bit mask of the elements that were present in the input
    var seenMask = 0
    // In sequential mode all eight elements are read straight through in index order without
    // asking for indices, so the input must hold every element in this order.
    if (decodeSequentially()) {
      liveIdleKeepaliveMs = decodeLongElement(descriptor, 0)
      geminiPrewarmWindowMs = decodeLongElement(descriptor, 1)
      geminiLiveMaxOutputTokens = decodeNullableSerializableElement(descriptor, 2, Int.serializer(), null)
      geminiLiveTemperature = decodeDoubleElement(descriptor, 3)
      geminiLiveThinkingLevel = decodeStringElement(descriptor, 4)
      geminiLiveIncludeThoughts = decodeBooleanElement(descriptor, 5)
      cancelTurnReuseEnabled = decodeBooleanElement(descriptor, 6)
      postTurnPrewarmEnabled = decodeBooleanElement(descriptor, 7)
      // 255 is 0xFF, one bit for each of the eight elements the sequential path has just read.
      seenMask = 255
    } else {
      while (true) {
        // decodeElementIndex returns the index of the next element present in the input, in input
        // order, or DECODE_DONE when the structure ends.
        val index = decodeElementIndex(descriptor)
        when (index) {
            CompositeDecoder.DECODE_DONE -> break
            0 -> { liveIdleKeepaliveMs = decodeLongElement(descriptor, 0); seenMask = (seenMask or 0x1) }
            1 -> { geminiPrewarmWindowMs = decodeLongElement(descriptor, 1); seenMask = (seenMask or 0x2) }
            // Each branch sets bit 1 shl index, so index 2 sets 0x4 and index 7 sets 0x80; the
            // nullable element also passes its current value as the previous one.
            2 -> { geminiLiveMaxOutputTokens = decodeNullableSerializableElement(descriptor, 2, Int.serializer(), geminiLiveMaxOutputTokens); seenMask = (seenMask or 0x4) }
            3 -> { geminiLiveTemperature = decodeDoubleElement(descriptor, 3); seenMask = (seenMask or 0x8) }
            4 -> { geminiLiveThinkingLevel = decodeStringElement(descriptor, 4); seenMask = (seenMask or 0x10) }
            5 -> { geminiLiveIncludeThoughts = decodeBooleanElement(descriptor, 5); seenMask = (seenMask or 0x20) }
            6 -> { cancelTurnReuseEnabled = decodeBooleanElement(descriptor, 6); seenMask = (seenMask or 0x40) }
            7 -> { postTurnPrewarmEnabled = decodeBooleanElement(descriptor, 7); seenMask = (seenMask or 0x80) }
            else -> throw UnknownFieldException(index)
        }
      }
    }
    // Elements absent from the input keep the class defaults they started with.
    PerformancePolicyResponse(liveIdleKeepaliveMs, geminiPrewarmWindowMs, geminiLiveMaxOutputTokens, geminiLiveTemperature, geminiLiveThinkingLevel, geminiLiveIncludeThoughts, cancelTurnReuseEnabled, postTurnPrewarmEnabled)
  }

  /**
   * An element is written only when the format asks for that element's default or the value
   * differs from its starting value in deserialize, so any skipped element decodes back to the
   * same value.
   */
  override fun serialize(encoder: Encoder, value: PerformancePolicyResponse) = encoder.encodeStructure(descriptor) {
    // For example, with defaults not requested, a keepalive of 0 leaves out live_idle_keepalive_ms
    // entirely, while 15000 writes it.
    if (shouldEncodeElementDefault(descriptor, 0) || value.liveIdleKeepaliveMs != 0L) {
      encodeLongElement(descriptor, 0, value.liveIdleKeepaliveMs)
    }

    if (shouldEncodeElementDefault(descriptor, 1) || value.geminiPrewarmWindowMs != 0L) {
      encodeLongElement(descriptor, 1, value.geminiPrewarmWindowMs)
    }

    // A null token count is written as an explicit null only when defaults are requested;
    // otherwise the key is left out and decodes back to null.
    if (shouldEncodeElementDefault(descriptor, 2) || value.geminiLiveMaxOutputTokens != null) {
      encodeNullableSerializableElement(descriptor, 2, Int.serializer(), value.geminiLiveMaxOutputTokens)
    }

    if (shouldEncodeElementDefault(descriptor, 3) || value.geminiLiveTemperature.compareTo(0.0) != 0) {
      encodeDoubleElement(descriptor, 3, value.geminiLiveTemperature)
    }

    // The check compares string values, so any thinking level other than "medium" is written.
    if (shouldEncodeElementDefault(descriptor, 4) || value.geminiLiveThinkingLevel != "medium") {
      encodeStringElement(descriptor, 4, value.geminiLiveThinkingLevel)
    }

    // The flags start as false, so each of indices 5 to 7 is written only when true or when
    // defaults are requested.
    if (shouldEncodeElementDefault(descriptor, 5) || value.geminiLiveIncludeThoughts) {
      encodeBooleanElement(descriptor, 5, value.geminiLiveIncludeThoughts)
    }

    if (shouldEncodeElementDefault(descriptor, 6) || value.cancelTurnReuseEnabled) {
      encodeBooleanElement(descriptor, 6, value.cancelTurnReuseEnabled)
    }

    if (shouldEncodeElementDefault(descriptor, 7) || value.postTurnPrewarmEnabled) {
      encodeBooleanElement(descriptor, 7, value.postTurnPrewarmEnabled)
    }
  }
}
