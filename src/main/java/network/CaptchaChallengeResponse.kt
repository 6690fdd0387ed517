/*
 * Models a captcha challenge decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * onto camelCase properties.
 */
package network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the token, SVG and expiresIn lack defaults, so decoding fails without them.
 */
@Serializable
data class CaptchaChallengeResponse(
    val ok: Boolean = false,
    @SerialName("request_id")
    val requestId: String? = null,
    @SerialName("trace_id")
    val traceId: String? = null,
    @SerialName("captcha_token")
    val captchaToken: String,
    @SerialName("captcha_svg")
    val captchaSvg: String,
    @SerialName("expires_in")
    val expiresIn: Int,
    @SerialName("case_sensitive")
    val caseSensitive: Boolean = false,
    val length: Int = 5,
)
