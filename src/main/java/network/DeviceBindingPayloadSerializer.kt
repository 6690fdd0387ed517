/*
 * Converts a DeviceBindingPayload to and from any kotlinx.serialization format as a structure of
 * six required string elements with snake_case names. The descriptor fixes each element's name and
 * position, and both serialize and deserialize address elements by the same indices, 0 to 5.
 * Decoding reads the elements either in fixed order or by index, records each one in a bit mask,
 * and throws if any is missing. The file-level suppression allows the use of kotlinx internal
 * types such as PluginGeneratedSerialDescriptor and throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
package network

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object DeviceBindingPayloadSerializer : GeneratedSerializer<DeviceBindingPayload> {
    /**
     * Passing this lets the descriptor take its element descriptors from childSerializers, and 6
     * must match the number of addElement calls below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
        "xyz.bridevel.ime.network.DeviceBindingPayload", this, 6
    ).apply {
        // Element indices follow the order of these calls, and false marks each element as not
        // optional.
        addElement("challenge_id", false)
        addElement("intent", false)
        addElement("fingerprint_hash", false)
        addElement("fingerprint_summary", false)
        addElement("public_key_pem", false)
        addElement("signature", false)
    }

    /**
     * There is one String serializer per element, in descriptor order, so a change to any
     * element's type must be made here and in the decode and encode calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
        String.serializer(),
    )

    override fun deserialize(decoder: Decoder): DeviceBindingPayload {
        val dec = decoder.beginStructure(descriptor)
        var challengeId: String? = null
        var intent: String? = null
        var fingerprintHash: String? = null
        var fingerprintSummary: String? = null
        var publicKeyPem: String? = null
        var signature: String? = null
        // Bit mask of the elements read so far; all six are required.
        var seen = 0
        
        // Formats that decode sequentially deliver every element in descriptor order, so all six
        // are read directly without asking for indices.
        if (dec.decodeSequentially()) {
            challengeId = dec.decodeStringElement(descriptor, 0)
            intent = dec.decodeStringElement(descriptor, 1)
            fingerprintHash = dec.decodeStringElement(descriptor, 2)
            fingerprintSummary = dec.decodeStringElement(descriptor, 3)
            publicKeyPem = dec.decodeStringElement(descriptor, 4)
            signature = dec.decodeStringElement(descriptor, 5)
            // 63 is binary 111111, with one bit per element, so all six are marked as seen.
            seen = 63
        } else {
            // Otherwise the format names each element by index in any order, and a repeated index
            // overwrites the earlier value and sets the same bit again.
            while (true) {
                when (val index = dec.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break
                    0 -> {
                        challengeId = dec.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        intent = dec.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        fingerprintHash = dec.decodeStringElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        fingerprintSummary = dec.decodeStringElement(descriptor, 3)
                        seen = seen or 0x8
                    }
                    4 -> {
                        publicKeyPem = dec.decodeStringElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        signature = dec.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        
        // endStructure runs before the check, so a missing field is reported only after the whole
        // structure has been consumed.
        dec.endStructure(descriptor)
        // For example, if only challenge_id and signature arrived, seen is 1 or 0x20 = 33, and 33
        // and 63 is 33, not 63, so the call throws and names the absent elements.
        if (63 != (seen and 63)) {
            throwMissingFieldException(seen, 63, descriptor)
        }
        // A bit is set only after its variable has been assigned a decoded string, so once the
        // mask check passes, none of these !! assertions meets a null.
        return DeviceBindingPayload(
            challengeId = challengeId!!,
            intent = intent!!,
            fingerprintHash = fingerprintHash!!,
            fingerprintSummary = fingerprintSummary!!,
            publicKeyPem = publicKeyPem!!,
            signature = signature!!,
        )
    }

    /**
     * All six elements are written in index order with none skipped, which matches the order the
     * sequential decode path reads.
     */
    override fun serialize(encoder: Encoder, value: DeviceBindingPayload) {
        val enc = encoder.beginStructure(descriptor)
        enc.encodeStringElement(descriptor, 0, value.challengeId)
        enc.encodeStringElement(descriptor, 1, value.intent)
        enc.encodeStringElement(descriptor, 2, value.fingerprintHash)
        enc.encodeStringElement(descriptor, 3, value.fingerprintSummary)
        enc.encodeStringElement(descriptor, 4, value.publicKeyPem)
        enc.encodeStringElement(descriptor, 5, value.signature)
        enc.endStructure(descriptor)
    }
    
    /**
     * DeviceBindingPayload has no type parameters, so no type-argument serializers are needed.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()
}
