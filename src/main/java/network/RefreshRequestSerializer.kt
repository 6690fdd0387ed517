/*
 * Converts RefreshRequest to and from a kotlinx.serialization format with three required elements:
 * refresh_token, device_id and a nested device binding handled by DeviceBindingPayloadSerializer.
 * deserialize records which elements it has read in a bit mask and fails if any is absent.
 * serialize writes all three in index order.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package network

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object RefreshRequestSerializer : GeneratedSerializer<RefreshRequest> {
	/**
	 * The second argument, false, marks each element required, so there is no default to fall back
	 * on when a key is absent.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.RefreshRequest", this, 3).apply {
		addElement("refresh_token", false)
		addElement("device_id", false)
		addElement("device_binding", false)
	}

	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
		StringSerializer,
		StringSerializer,
		DeviceBindingPayloadSerializer
	)

	override fun deserialize(decoder: Decoder): RefreshRequest {
		val local = descriptor
		val structDecoder = decoder.beginStructure(local)
		var refreshToken: String? = null
		var deviceId: String? = null
		var deviceBinding: DeviceBindingPayload? = null
		// Bit 1 marks refresh_token, bit 2 marks device_id and bit 4 marks device_binding, so 7
		// means all three were read.
		var seen = 0

		if (structDecoder.decodeSequentially()) {
			refreshToken = structDecoder.decodeStringElement(local, 0)
			deviceId = structDecoder.decodeStringElement(local, 1)
			deviceBinding = structDecoder.decodeSerializableElement(local, 2, DeviceBindingPayloadSerializer, null)
			// The sequential path reads every element, so the mask is set to 7 in one step.
			seen = 7
		} else {
			loop@ while (true) {
				when (val index = structDecoder.decodeElementIndex(local)) {
					CompositeDecoder.DECODE_DONE -> break@loop
					0 -> {
						refreshToken = structDecoder.decodeStringElement(local, 0)
						seen = seen or 1
					}
					1 -> {
						deviceId = structDecoder.decodeStringElement(local, 1)
						seen = seen or 2
					}
					2 -> {
						deviceBinding = structDecoder.decodeSerializableElement(local, 2, DeviceBindingPayloadSerializer, deviceBinding)
						seen = seen or 4
					}
					else -> throw UnknownFieldException(index)
				}
			}
		}

		structDecoder.endStructure(local)
		// All three elements are required
		if ((seen and 7) != 7) {
			// Example: input holding only refresh_token and device_binding gives seen = 1 or 4 =
			// 5. Since 5 is not 7, the exception names device_id as missing. Once the check
			// passes, each variable has been assigned and the !! below finds a value.
			throwMissingFieldException(seen, 7, local)
		}
		return RefreshRequest(
			refreshToken = refreshToken!!,
			deviceId = deviceId!!,
			deviceBinding = deviceBinding!!
		)
	}

	/**
	 * No element is optional, so all three are written without consulting
	 * shouldEncodeElementDefault.
	 */
	override fun serialize(encoder: Encoder, value: RefreshRequest) {
		val local = descriptor
		val structEncoder = encoder.beginStructure(local)
		structEncoder.encodeStringElement(local, 0, value.refreshToken)
		structEncoder.encodeStringElement(local, 1, value.deviceId)
		structEncoder.encodeSerializableElement(local, 2, DeviceBindingPayloadSerializer, value.deviceBinding)
		structEncoder.endStructure(local)
	}
}
