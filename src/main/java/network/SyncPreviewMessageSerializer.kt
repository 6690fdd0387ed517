/*
 * Converts a SyncPreviewMessage to and from five keys: an optional type, then a required
 * message_id, an integer sequence, sent_at and preview_text. Decoding reads fields either in order
 * or by index. It then checks that the four required keys were set and throws
 * SerializationException if any is missing. A missing type is filled with "sync_preview". Encoding
 * writes all five keys in descriptor order.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

internal object SyncPreviewMessageSerializer : GeneratedSerializer<SyncPreviewMessage> {
  /**
   * Only type is marked optional, so a format may accept input without it; the other four keys are
   * required.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.SyncPreviewMessage", this, 5).apply {
    addElement("type", true)
    addElement("message_id", false)
    addElement("sequence", false)
    addElement("sent_at", false)
    addElement("preview_text", false)
  }

  /**
   * For example, input with message_id, sequence 3, sent_at and preview_text but no type yields a
   * message whose type is "sync_preview" and whose sequence is 3.
   */
  override fun deserialize(decoder: Decoder): SyncPreviewMessage {
    val dec = decoder.beginStructure(descriptor)
    var type: String? = null
    var messageId: String? = null
    var sequence: Int? = null
    var sentAt: String? = null
    var previewText: String? = null
    if (dec.decodeSequentially()) {
      type = dec.decodeStringElement(descriptor, 0)
      messageId = dec.decodeStringElement(descriptor, 1)
      sequence = dec.decodeIntElement(descriptor, 2)
      sentAt = dec.decodeStringElement(descriptor, 3)
      previewText = dec.decodeStringElement(descriptor, 4)
    } else {
      // Keys may come in any order, and a repeated key keeps its last value. An index outside 0..4
      // raises UnknownFieldException.
      while (true) {
        when (val index = dec.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> type = dec.decodeStringElement(descriptor, 0)
          1 -> messageId = dec.decodeStringElement(descriptor, 1)
          2 -> sequence = dec.decodeIntElement(descriptor, 2)
          3 -> sentAt = dec.decodeStringElement(descriptor, 3)
          4 -> previewText = dec.decodeStringElement(descriptor, 4)
          else -> throw UnknownFieldException(index)
        }
      }
    }
    dec.endStructure(descriptor)
    // The four required keys must all have arrived.
    if (messageId == null || sequence == null || sentAt == null || previewText == null) {
      // One message names all four keys together, so it does not say which one was absent.
      throw SerializationException("sync_preview needs message_id, sequence, sent_at and preview_text")
    }
  // "type" is optional and falls back to its default
  return SyncPreviewMessage(type ?: "sync_preview", messageId!!, sequence, sentAt!!, previewText!!)
  }

  override fun serialize(encoder: Encoder, value: SyncPreviewMessage) {
    val enc = encoder.beginStructure(descriptor)
    // type is always written, even by a format that skips defaults; other writers may omit it, so
    // decode must restore it.
    enc.encodeStringElement(descriptor, 0, value.type)
    enc.encodeStringElement(descriptor, 1, value.messageId)
    // sequence is written as an Int element, matching decodeIntElement on the way back.
    enc.encodeIntElement(descriptor, 2, value.sequence)
    enc.encodeStringElement(descriptor, 3, value.sentAt)
    enc.encodeStringElement(descriptor, 4, value.previewText)
    enc.endStructure(descriptor)
  }

  /**
   * Lists the element serializers in index order, with Int at position 2 for sequence.
   */
  override fun childSerializers(): Array<KSerializer<*>> { return arrayOf<KSerializer<*>>(
  String.serializer(),
String.serializer(),
Int.serializer(),
String.serializer(),
String.serializer(),
) }
}
