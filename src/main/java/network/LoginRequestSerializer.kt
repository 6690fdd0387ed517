/*
 * Converts a LoginRequest to and from a structured format under seven snake_case keys. The last
 * key holds a nested device binding, which DeviceBindingPayloadSerializer handles. The descriptor
 * fixes each key's index, and deserialize, serialize and childSerializers all follow that same
 * order. Decoding collects values in nullable locals, reading them either straight through or by
 * index. It builds the request only after the structure has ended.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
@file:OptIn(kotlinx.serialization.InternalSerializationApi::class, kotlinx.serialization.ExperimentalSerializationApi::class)
package network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

internal object LoginRequestSerializer : GeneratedSerializer<LoginRequest> {
    @OptIn(ExperimentalSerializationApi::class)
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.LoginRequest", this, 7).apply {
    addElement("email", false)
    addElement("password", false)
    addElement("device_id", false)
    addElement("device_name", false)
    addElement("platform", false)
    addElement("app_version", false)
    addElement("device_binding", false)
  }

  override fun deserialize(decoder: Decoder): LoginRequest {
    val dec = decoder.beginStructure(descriptor)
    var email: String? = null
    var password: String? = null
    var deviceId: String? = null
    var deviceName: String? = null
    var platform: String? = null
    var appVersion: String? = null
    var deviceBinding: DeviceBindingPayload? = null
    // A decoder that can supply elements in descriptor order takes this branch. It reads all seven
    // in turn with no index lookup.
    if (dec.decodeSequentially()) {
      email = dec.decodeStringElement(descriptor, 0)
      password = dec.decodeStringElement(descriptor, 1)
      deviceId = dec.decodeStringElement(descriptor, 2)
      deviceName = dec.decodeStringElement(descriptor, 3)
      platform = dec.decodeStringElement(descriptor, 4)
      appVersion = dec.decodeStringElement(descriptor, 5)
      deviceBinding = dec.decodeSerializableElement(descriptor, 6, DeviceBindingPayloadSerializer, null)
    } else {
      while (true) {
        // Otherwise keys may arrive in any order, and each index the decoder returns fills the
        // matching local. A repeated key overwrites the earlier value, and an index outside 0..6
        // raises UnknownFieldException.
        when (val index = dec.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> email = dec.decodeStringElement(descriptor, 0)
          1 -> password = dec.decodeStringElement(descriptor, 1)
          2 -> deviceId = dec.decodeStringElement(descriptor, 2)
          3 -> deviceName = dec.decodeStringElement(descriptor, 3)
          4 -> platform = dec.decodeStringElement(descriptor, 4)
          5 -> appVersion = dec.decodeStringElement(descriptor, 5)
          // The binding read so far is passed in as the prior value for the nested serializer.
          6 -> deviceBinding = dec.decodeSerializableElement(descriptor, 6, DeviceBindingPayloadSerializer, deviceBinding)
          else -> throw UnknownFieldException(index)
        }
      }
    }
    dec.endStructure(descriptor)
    // A key that never arrived leaves its local null, so the matching !! throws
    // NullPointerException. For example, input without device_name fails on deviceName.
    return LoginRequest(email!!, password!!, deviceId!!, deviceName!!, platform!!, appVersion!!, deviceBinding!!)
  }

  override fun serialize(encoder: Encoder, value: LoginRequest) {
    val enc = encoder.beginStructure(descriptor)
    enc.encodeStringElement(descriptor, 0, value.email)
    enc.encodeStringElement(descriptor, 1, value.password)
    enc.encodeStringElement(descriptor, 2, value.deviceId)
    enc.encodeStringElement(descriptor, 3, value.deviceName)
    enc.encodeStringElement(descriptor, 4, value.platform)
    enc.encodeStringElement(descriptor, 5, value.appVersion)
    // The binding is written last, as a nested value at index 6, through its own serializer.
    enc.encodeSerializableElement(descriptor, 6, DeviceBindingPayloadSerializer, value.deviceBinding)
    enc.endStructure(descriptor)
  }

  /**
   * Lists six String serializers and then the binding serializer, so each position matches the
   * descriptor index of its key.
   */
  override fun childSerializers(): Array<KSerializer<*>> { return arrayOf<KSerializer<*>>(
  String.serializer(),
String.serializer(),
String.serializer(),
String.serializer(),
String.serializer(),
String.serializer(),
DeviceBindingPayloadSerializer,
) }
}
