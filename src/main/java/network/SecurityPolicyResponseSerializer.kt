/*
 * Reads and writes SecurityPolicyResponse by hand against a ten-element descriptor, so any field
 * may be missing from the input and then takes a fixed default. The descriptor, childSerializers,
 * deserialize and serialize all use one element order, index 0 to 9, and an index names the same
 * field in each of them. deserialize either reads all ten elements in order when the format allows
 * sequential decoding, or starts from the defaults and loops over whatever indices the input
 * yields until DECODE_DONE. serialize skips an element that equals that same default unless the
 * format asks for defaults, so omitted fields come back unchanged on the next read. The file-level
 * suppressions and opt-in are there because the code uses kotlinx.serialization internal classes.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")
@file:OptIn(InternalSerializationApi::class)

package network

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Keeps no state between calls: deserialize and serialize hold all working values in locals, so
 * the one instance serves every call.
 */
object SecurityPolicyResponseSerializer : GeneratedSerializer<SecurityPolicyResponse> {
    /**
     * The true passed to each addElement marks the element optional in the descriptor, in line
     * with deserialize, which never requires any element to be present.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.SecurityPolicyResponse", this, 10).apply {
            // Each name is a wire key, and its position in this list is the index that
            // childSerializers, deserialize and serialize use for it.
            addElement("request_proof_required", true)
            addElement("request_proof_ttl_seconds", true)
            addElement("request_proof_versions", true)
            addElement("request_proof_preferred_version", true)
            addElement("request_proof_challenge_supported", true)
            addElement("request_proof_nonce_replay_window_seconds", true)
            addElement("minimum_android_version", true)
            addElement("blocked_android_versions", true)
            // Element 8 is the only string that is not nullable; its default is "off" rather than
            // null.
            addElement("tls_pinning_mode", true)
            addElement("security_profile_version", true)
        }

    /**
     * Indexed like the descriptor. Each call builds a new array, so both directions fetch it once
     * into a local, and they take only the list serializers for elements 2 and 7 from it.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(
            BooleanSerializer,
            IntSerializer,
            ListSerializer(StringSerializer),
            StringSerializer.nullable,
            BooleanSerializer,
            IntSerializer,
            StringSerializer.nullable,
            ListSerializer(StringSerializer),
            StringSerializer,
            StringSerializer.nullable,
        )

    override fun deserialize(decoder: Decoder): SecurityPolicyResponse {
        val compositeDecoder = decoder.beginStructure(descriptor)
        val serializers = childSerializers()
        // When true, the format promises every element in descriptor order with no keys, and
        // decodeElementIndex is not called.
        val sequentially = compositeDecoder.decodeSequentially()
        var requestProofRequired: Boolean
        var requestProofTtlSeconds: Int
        var requestProofVersions: List<String>
        var requestProofPreferredVersion: String?
        var minimumAndroidVersion: String?
        val blockedAndroidVersions: List<String>
        val tlsPinningMode: String
        val securityProfileVersion: String?
        var requestProofChallengeSupported = true
        var requestProofNonceReplayWindowSeconds = 0
        // One bit per element that was present in the input.
        var bitMask = 0
        // Sequential branch: the calls must run in index order 0 to 9, because the format hands
        // over the values in that order without naming them.
        if (sequentially) {
            val decodeBooleanElement = compositeDecoder.decodeBooleanElement(descriptor, 0)
            val decodeIntElement = compositeDecoder.decodeIntElement(descriptor, 1)
            requestProofVersions =
                compositeDecoder
                    .decodeSerializableElement<List<String>>(descriptor, 2, serializers[2] as KSerializer<List<String>>, null)
            val stringSerializer = StringSerializer
            // The nullable elements pass the plain StringSerializer, and
            // decodeNullableSerializableElement deals with a null value itself.
            requestProofPreferredVersion =
                compositeDecoder.decodeNullableSerializableElement(descriptor, 3, stringSerializer, null)
            val decodeBooleanElement2 = compositeDecoder.decodeBooleanElement(descriptor, 4)
            val decodeIntElement2 = compositeDecoder.decodeIntElement(descriptor, 5)
            val nullableSerializableElement =
                compositeDecoder.decodeNullableSerializableElement(descriptor, 6, stringSerializer, null)
            val serializableElement =
                compositeDecoder
                    .decodeSerializableElement<List<String>>(descriptor, 7, serializers[7] as KSerializer<List<String>>, null)
            // Element 8 goes through decodeStringElement rather than the nullable path, so the
            // result cannot be null.
            val stringElement = compositeDecoder.decodeStringElement(descriptor, 8)
            // The values are read into temporaries first and copied into the shared locals
            // afterwards; the order of the reads above is what matters, not the order of these
            // assignments.
            minimumAndroidVersion = nullableSerializableElement
            blockedAndroidVersions = serializableElement
            tlsPinningMode = stringElement
            securityProfileVersion =
                compositeDecoder.decodeNullableSerializableElement(descriptor, 9, stringSerializer, null)
            requestProofRequired = decodeBooleanElement
            requestProofTtlSeconds = decodeIntElement
            requestProofChallengeSupported = decodeBooleanElement2
            requestProofNonceReplayWindowSeconds = decodeIntElement2
            // 1023 is binary 1111111111, bits 0 to 9, which records that all ten elements were
            // read.
            bitMask = 1023
        } else {
            // Elements that never appear keep these class defaults, and readMask records which
            // ones were actually read.
            var blockedAndroidVersions2: List<String> = emptyList()
            var requestProofVersions2: List<String> = emptyList()
            var requestProofPreferredVersion2: String? = null
            var minimumAndroidVersion2: String? = null
            // The only non-null string default; serialize treats the same "off" as the default for
            // element 8.
            var tlsPinningMode2 = "off"
            var securityProfileVersion2: String? = null
            // Only DECODE_DONE ends the loop; every other index reads exactly one element.
            var hasMore = true
            // Bit n is set when element n is read. For example, input holding only
            // request_proof_ttl_seconds and tls_pinning_mode gives 2 or 256 = 258.
            var readMask = 0
            var requestProofRequired2 = false
            var requestProofTtlSeconds2 = 0
            while (hasMore) {
                // Indices come in input order, not descriptor order; if an index repeats, the
                // later read overwrites the variable.
                val elementIndex = compositeDecoder.decodeElementIndex(descriptor)
                // Any index outside 0 to 9 throws UnknownFieldException, which leaves the method
                // before endStructure runs.
                when (elementIndex) {
                    CompositeDecoder.DECODE_DONE -> hasMore = false
                    0 -> {
                        requestProofRequired2 = compositeDecoder.decodeBooleanElement(descriptor, 0)
                        readMask = readMask or 1
                    }
                    1 -> {
                        requestProofTtlSeconds2 = compositeDecoder.decodeIntElement(descriptor, 1)
                        readMask = readMask or 2
                    }
                    // The current value goes in as previousValue; before the first read this is
                    // the empty-list default.
                    2 -> {
                        requestProofVersions2 =
                            compositeDecoder
                                .decodeSerializableElement<List<String>>(descriptor, 2, serializers[2] as KSerializer<List<String>>, requestProofVersions2)
                        readMask = readMask or 4
                    }
                    3 -> {
                        requestProofPreferredVersion2 =
                            compositeDecoder
                                .decodeNullableSerializableElement(descriptor, 3, StringSerializer, requestProofPreferredVersion2)
                        readMask = readMask or 8
                    }
                    4 -> {
                        // Writes straight into the outer variable, which already holds the default
                        // of true.
                        requestProofChallengeSupported = compositeDecoder.decodeBooleanElement(descriptor, 4)
                        readMask = readMask or 16
                    }
                    5 -> {
                        requestProofNonceReplayWindowSeconds = compositeDecoder.decodeIntElement(descriptor, 5)
                        readMask = readMask or 32
                    }
                    6 -> {
                        minimumAndroidVersion2 =
                            compositeDecoder
                                .decodeNullableSerializableElement(descriptor, 6, StringSerializer, minimumAndroidVersion2)
                        readMask = readMask or 64
                    }
                    7 -> {
                        blockedAndroidVersions2 =
                            compositeDecoder
                                .decodeSerializableElement<List<String>>(descriptor, 7, serializers[7] as KSerializer<List<String>>, blockedAndroidVersions2)
                        readMask = readMask or 128
                    }
                    8 -> {
                        tlsPinningMode2 = compositeDecoder.decodeStringElement(descriptor, 8)
                        readMask = readMask or 256
                    }
                    9 -> {
                        securityProfileVersion2 =
                            compositeDecoder
                                .decodeNullableSerializableElement(descriptor, 9, StringSerializer, securityProfileVersion2)
                        readMask = readMask or 512
                    }
                    else -> throw UnknownFieldException(elementIndex)
                }
            }
            // Copies the loop results into the locals that the sequential branch also fills, so
            // the single constructor call below serves both paths.
            requestProofRequired = requestProofRequired2
            bitMask = readMask
            requestProofTtlSeconds = requestProofTtlSeconds2
            requestProofVersions = requestProofVersions2
            requestProofPreferredVersion = requestProofPreferredVersion2
            minimumAndroidVersion = minimumAndroidVersion2
            blockedAndroidVersions = blockedAndroidVersions2
            tlsPinningMode = tlsPinningMode2
            securityProfileVersion = securityProfileVersion2
        }
        // Closes the structure opened by beginStructure and has to come after every element read
        // in either branch.
        compositeDecoder.endStructure(descriptor)
        // Absent elements carry the class defaults set above.
        return SecurityPolicyResponse(
            requestProofRequired,
            requestProofTtlSeconds,
            requestProofVersions,
            requestProofPreferredVersion,
            requestProofChallengeSupported,
            requestProofNonceReplayWindowSeconds,
            minimumAndroidVersion,
            blockedAndroidVersions,
            tlsPinningMode,
            securityProfileVersion,
        )
    }

    /**
     * If every field equals its default and the format does not ask for defaults, only
     * beginStructure and endStructure run, which gives an empty structure.
     */
    override fun serialize(
        encoder: Encoder,
        value: SecurityPolicyResponse,
    ) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        // Used only for the list elements 2 and 7; the nullable strings use StringSerializer
        // directly.
        val serializers = childSerializers()
        // Elements holding their default value are written only when the format asks for defaults.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 0) || value.requestProofRequired) {
            compositeEncoder.encodeBooleanElement(descriptor, 0, value.requestProofRequired)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 1) || value.requestProofTtlSeconds != 0) {
            compositeEncoder.encodeIntElement(descriptor, 1, value.requestProofTtlSeconds)
        }
        // List defaults are compared by equality, so any empty list counts as the default and is
        // left out, not only one particular instance.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) ||
            value.requestProofVersions != emptyList<String>()
        ) {
            compositeEncoder.encodeSerializableElement(
                descriptor,
                2,
                serializers[2] as KSerializer<List<String>>,
                value.requestProofVersions,
            )
        }
        // When defaults are requested and the value is null, an explicit null is written for this
        // element; elements 6 and 9 behave the same way.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 3) || value.requestProofPreferredVersion != null) {
            compositeEncoder.encodeNullableSerializableElement(
                descriptor,
                3,
                StringSerializer,
                value.requestProofPreferredVersion,
            )
        }
        // The test is inverted because challenge support defaults to true, so the element is
        // written only when it is false or defaults are requested.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 4) || !value.requestProofChallengeSupported) {
            compositeEncoder.encodeBooleanElement(descriptor, 4, value.requestProofChallengeSupported)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 5) ||
            value.requestProofNonceReplayWindowSeconds != 0
        ) {
            compositeEncoder.encodeIntElement(descriptor, 5, value.requestProofNonceReplayWindowSeconds)
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 6) || value.minimumAndroidVersion != null) {
            compositeEncoder.encodeNullableSerializableElement(
                descriptor,
                6,
                StringSerializer,
                value.minimumAndroidVersion,
            )
        }
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 7) ||
            value.blockedAndroidVersions != emptyList<String>()
        ) {
            compositeEncoder.encodeSerializableElement(
                descriptor,
                7,
                serializers[7] as KSerializer<List<String>>,
                value.blockedAndroidVersions,
            )
        }
        // "Off" matches the value deserialize assumes when element 8 is missing, so any other mode
        // is always written.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 8) || value.tlsPinningMode != "off") {
            compositeEncoder.encodeStringElement(descriptor, 8, value.tlsPinningMode)
        }
        // Like elements 3 and 6, this is left out when null unless defaults are requested.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 9) || value.securityProfileVersion != null) {
            compositeEncoder.encodeNullableSerializableElement(
                descriptor,
                9,
                StringSerializer,
                value.securityProfileVersion,
            )
        }
        // Closes the structure after all ten checks, whether or not any element was written.
        compositeEncoder.endStructure(descriptor)
    }
}
