/*
 * Converts ClientConfigResponse to and from any kotlinx.serialization format by hand, mapping its
 * seventeen properties to snake_case keys at fixed indices 0 to 16. The descriptor,
 * childSerializers, the deserialize branches and the serialize chain all depend on the same index
 * order, so a field that is added or moved must be changed in every one of them. Every key is
 * optional. deserialize starts each property at a default and overwrites only what the input
 * holds, and serialize compares against those same defaults to decide what to leave out. The
 * file-level suppression lets the code reach kotlinx.serialization internals such as
 * BooleanSerializer and StringSerializer.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")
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
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@OptIn(InternalSerializationApi::class)
object ClientConfigResponseSerializer : GeneratedSerializer<ClientConfigResponse> {
	/**
	 * Element names are the wire keys, and their position is the index that every decode and
	 * encode call below uses. The second argument, true, marks each element optional, so a missing
	 * key is not an error and the property keeps its starting value.
	 */
	override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("xyz.bridevel.ime.network.ClientConfigResponse", this, 17).apply {
		addElement("ok", true)
		addElement("request_id", true)
		addElement("trace_id", true)
		addElement("registration_enabled", true)
		addElement("email_verification_enabled", true)
		addElement("captcha_required", true)
		addElement("captcha_url", true)
		addElement("human_check_required", true)
		addElement("human_check_url", true)
		addElement("supported_input_languages", true)
		addElement("supported_output_languages", true)
		addElement("default_input_language", true)
		addElement("default_output_language", true)
		addElement("language_quick_picks", true)
		addElement("supported_app_locales", true)
		addElement("security_policy", true)
		addElement("performance_policy", true)
	}
	/**
	 * One list serializer instance is shared by all four string-list properties, at indices 9, 10,
	 * 13 and 14.
	 */
	private val stringListSerializer = ListSerializer(StringSerializer)

	/**
	 * Lists each element's serializer in descriptor order. Indices 1, 2, 6 and 8 accept a null
	 * string, 11 and 12 are non-nullable strings, and the two policy objects at 15 and 16 are
	 * nullable.
	 */
	override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
		BooleanSerializer,
		StringSerializer.nullable,
		StringSerializer.nullable,
		BooleanSerializer,
		BooleanSerializer,
		BooleanSerializer,
		StringSerializer.nullable,
		BooleanSerializer,
		StringSerializer.nullable,
		stringListSerializer,
		stringListSerializer,
		StringSerializer,
		StringSerializer,
		stringListSerializer,
		stringListSerializer,
		SecurityPolicyResponseSerializer.nullable,
		PerformancePolicyResponseSerializer.nullable
	)

	/**
	 * Reads the structure in one of two modes chosen by the decoder and collects values in local
	 * variables. The response is then constructed once with all seventeen values.
	 */
	override fun deserialize(decoder: Decoder): ClientConfigResponse {
		val localDescriptor = descriptor
		val structuredDecoder = decoder.beginStructure(localDescriptor)
		// These starting values are what a missing key leaves in place, and serialize treats the
		// same values as defaults to skip. If one side changes, the other must follow, or a round
		// trip can drop or invent values.
		var ok = false
		var requestId: String? = null
		var traceId: String? = null
		var registrationEnabled = false
		var emailVerificationEnabled = false
		var captchaRequired = false
		var captchaUrl: String? = null
		var humanCheckRequired = false
		var humanCheckUrl: String? = null
		var supportedInputLanguages: List<String> = emptyList()
		var supportedOutputLanguages: List<String> = emptyList()
		// Example: input {"ok":true,"default_input_language":"en"} ends with ok true and
		// defaultInputLanguage "en". defaultOutputLanguage stays "auto", the three other Booleans
		// stay false and every list stays empty.
		var defaultInputLanguage = "auto"
		var defaultOutputLanguage = "auto"
		var languageQuickPicks: List<String> = emptyList()
		var supportedAppLocales: List<String> = emptyList()
		var securityPolicy: SecurityPolicyResponse? = null
		var performancePolicy: PerformancePolicyResponse? = null

		// When the decoder reports that elements arrive in index order and are all present, each
		// one is read straight by index with no lookup. Null is passed as the previous value
		// because nothing has been read yet.
		if (structuredDecoder.decodeSequentially()) {
			ok = structuredDecoder.decodeBooleanElement(localDescriptor, 0)
			requestId = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 1, StringSerializer, null)
			traceId = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 2, StringSerializer, null)
			registrationEnabled = structuredDecoder.decodeBooleanElement(localDescriptor, 3)
			emailVerificationEnabled = structuredDecoder.decodeBooleanElement(localDescriptor, 4)
			captchaRequired = structuredDecoder.decodeBooleanElement(localDescriptor, 5)
			captchaUrl = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 6, StringSerializer, null)
			humanCheckRequired = structuredDecoder.decodeBooleanElement(localDescriptor, 7)
			humanCheckUrl = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 8, StringSerializer, null)
			supportedInputLanguages = structuredDecoder.decodeSerializableElement(localDescriptor, 9, stringListSerializer, null)
			supportedOutputLanguages = structuredDecoder.decodeSerializableElement(localDescriptor, 10, stringListSerializer, null)
			defaultInputLanguage = structuredDecoder.decodeStringElement(localDescriptor, 11)
			defaultOutputLanguage = structuredDecoder.decodeStringElement(localDescriptor, 12)
			languageQuickPicks = structuredDecoder.decodeSerializableElement(localDescriptor, 13, stringListSerializer, null)
			supportedAppLocales = structuredDecoder.decodeSerializableElement(localDescriptor, 14, stringListSerializer, null)
			securityPolicy = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 15, SecurityPolicyResponseSerializer, null)
			performancePolicy = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 16, PerformancePolicyResponseSerializer, null)
		} else {
			// Otherwise keys may come in any order or be absent, so the decoder is asked for the
			// next index until it returns DECODE_DONE. Any index outside 0 to 16 raises
			// UnknownFieldException.
			var decoding = true
			while (decoding) {
				when (val element = structuredDecoder.decodeElementIndex(localDescriptor)) {
					CompositeDecoder.DECODE_DONE -> decoding = false
					0 -> ok = structuredDecoder.decodeBooleanElement(localDescriptor, 0)
					// The variable's current value is passed as the previous value, so if a key
					// repeats, the element serializer receives what was decoded before.
					1 -> requestId = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 1, StringSerializer, requestId)
					2 -> traceId = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 2, StringSerializer, traceId)
					3 -> registrationEnabled = structuredDecoder.decodeBooleanElement(localDescriptor, 3)
					4 -> emailVerificationEnabled = structuredDecoder.decodeBooleanElement(localDescriptor, 4)
					5 -> captchaRequired = structuredDecoder.decodeBooleanElement(localDescriptor, 5)
					6 -> captchaUrl = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 6, StringSerializer, captchaUrl)
					7 -> humanCheckRequired = structuredDecoder.decodeBooleanElement(localDescriptor, 7)
					8 -> humanCheckUrl = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 8, StringSerializer, humanCheckUrl)
					9 -> supportedInputLanguages = structuredDecoder.decodeSerializableElement(localDescriptor, 9, stringListSerializer, supportedInputLanguages)
					10 -> supportedOutputLanguages = structuredDecoder.decodeSerializableElement(localDescriptor, 10, stringListSerializer, supportedOutputLanguages)
					// Plain string elements take no previous value, so a repeated key simply
					// overwrites the earlier one.
					11 -> defaultInputLanguage = structuredDecoder.decodeStringElement(localDescriptor, 11)
					12 -> defaultOutputLanguage = structuredDecoder.decodeStringElement(localDescriptor, 12)
					13 -> languageQuickPicks = structuredDecoder.decodeSerializableElement(localDescriptor, 13, stringListSerializer, languageQuickPicks)
					14 -> supportedAppLocales = structuredDecoder.decodeSerializableElement(localDescriptor, 14, stringListSerializer, supportedAppLocales)
					15 -> securityPolicy = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 15, SecurityPolicyResponseSerializer, securityPolicy)
					16 -> performancePolicy = structuredDecoder.decodeNullableSerializableElement(localDescriptor, 16, PerformancePolicyResponseSerializer, performancePolicy)
					else -> throw UnknownFieldException(element)
				}
			}
		}

		// endStructure closes the object opened by beginStructure and must come after the last
		// element has been read.
		structuredDecoder.endStructure(localDescriptor)
		// Arguments are positional, so their order must match the constructor's parameter order.
		// Swapping two values of the same type, such as two Boolean flags or the two language
		// strings, would still compile but would mix them up.
		return ClientConfigResponse(
			ok,
			requestId,
			traceId,
			registrationEnabled,
			emailVerificationEnabled,
			captchaRequired,
			captchaUrl,
			humanCheckRequired,
			humanCheckUrl,
			supportedInputLanguages,
			supportedOutputLanguages,
			defaultInputLanguage,
			defaultOutputLanguage,
			languageQuickPicks,
			supportedAppLocales,
			securityPolicy,
			performancePolicy
		)
	}

	/**
	 * Writes each element only if the format asks for defaults through shouldEncodeElementDefault
	 * or the value differs from deserialize's starting value. For example, when defaults are not
	 * requested, a response whose only non-default value is ok = true encodes just the ok key.
	 */
	override fun serialize(encoder: Encoder, value: ClientConfigResponse) {
		val localDescriptor = descriptor
		val structuredEncoder = encoder.beginStructure(localDescriptor)
		// For the Boolean flags the default is false, so a true flag is always written and a false
		// one only when defaults are requested.
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 0) || value.ok) {
			structuredEncoder.encodeBooleanElement(localDescriptor, 0, value.ok)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 1) || value.requestId != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 1, StringSerializer, value.requestId)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 2) || value.traceId != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 2, StringSerializer, value.traceId)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 3) || value.registrationEnabled) {
			structuredEncoder.encodeBooleanElement(localDescriptor, 3, value.registrationEnabled)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 4) || value.emailVerificationEnabled) {
			structuredEncoder.encodeBooleanElement(localDescriptor, 4, value.emailVerificationEnabled)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 5) || value.captchaRequired) {
			structuredEncoder.encodeBooleanElement(localDescriptor, 5, value.captchaRequired)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 6) || value.captchaUrl != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 6, StringSerializer, value.captchaUrl)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 7) || value.humanCheckRequired) {
			structuredEncoder.encodeBooleanElement(localDescriptor, 7, value.humanCheckRequired)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 8) || value.humanCheckUrl != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 8, StringSerializer, value.humanCheckUrl)
		}
		// List defaults are compared by content, so any empty list is skipped, not just the
		// instance returned by emptyList.
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 9) || value.supportedInputLanguages != emptyList<String>()) {
			structuredEncoder.encodeSerializableElement(localDescriptor, 9, stringListSerializer, value.supportedInputLanguages)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 10) || value.supportedOutputLanguages != emptyList<String>()) {
			structuredEncoder.encodeSerializableElement(localDescriptor, 10, stringListSerializer, value.supportedOutputLanguages)
		}
		// A language of "auto" is left out unless defaults are requested, and reading the output
		// back restores "auto" from the starting value.
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 11) || value.defaultInputLanguage != "auto") {
			structuredEncoder.encodeStringElement(localDescriptor, 11, value.defaultInputLanguage)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 12) || value.defaultOutputLanguage != "auto") {
			structuredEncoder.encodeStringElement(localDescriptor, 12, value.defaultOutputLanguage)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 13) || value.languageQuickPicks != emptyList<String>()) {
			structuredEncoder.encodeSerializableElement(localDescriptor, 13, stringListSerializer, value.languageQuickPicks)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 14) || value.supportedAppLocales != emptyList<String>()) {
			structuredEncoder.encodeSerializableElement(localDescriptor, 14, stringListSerializer, value.supportedAppLocales)
		}
		// A null policy is skipped unless defaults are requested, in which case it goes through
		// the nullable path and is written as an explicit null.
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 15) || value.securityPolicy != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 15, SecurityPolicyResponseSerializer, value.securityPolicy)
		}
		if (structuredEncoder.shouldEncodeElementDefault(localDescriptor, 16) || value.performancePolicy != null) {
			structuredEncoder.encodeNullableSerializableElement(localDescriptor, 16, PerformancePolicyResponseSerializer, value.performancePolicy)
		}
		structuredEncoder.endStructure(localDescriptor)
	}
}
