package network

import kotlinx.serialization.Serializable

/**
 * Token, SVG and expiresIn have no defaults, so decoding fails without them.
 */
@Serializable
data class CaptchaChallengeResponse(
    val ok: Boolean = false,
    val requestId: String? = null,
    val traceId: String? = null,
    val captchaToken: String,
    val captchaSvg: String,
    val expiresIn: Int,
    val caseSensitive: Boolean = false,
    val length: Int = 5,
)
