/*
 * Holds the client configuration the server returns: whether registration, email verification,
 * captcha or a human check applies and where, which input, output and app languages are offered,
 * the default and quick-pick languages, and optional security and performance policies. Every
 * constructor parameter has a default, so any field can be left out of a construction.
 */
package network

import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through ClientConfigResponseSerializer instead of a plugin-built
 * serializer.
 */
@Serializable(with = ClientConfigResponseSerializer::class)
data class ClientConfigResponse(
    val ok: Boolean = false,
    val requestId: String? = null,
    val traceId: String? = null,
    val registrationEnabled: Boolean = false,
    val emailVerificationEnabled: Boolean = false,
    val captchaRequired: Boolean = false,
    val captchaUrl: String? = null,
    val humanCheckRequired: Boolean = false,
    val humanCheckUrl: String? = null,
    val supportedInputLanguages: List<String> = emptyList(),
    val supportedOutputLanguages: List<String> = emptyList(),
    val defaultInputLanguage: String = "auto",
    val defaultOutputLanguage: String = "auto",
    val languageQuickPicks: List<String> = emptyList(),
    val supportedAppLocales: List<String> = emptyList(),
    val securityPolicy: SecurityPolicyResponse? = null,
    val performancePolicy: PerformancePolicyResponse? = null,
)
