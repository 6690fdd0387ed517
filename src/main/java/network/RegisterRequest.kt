package network

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Registration body. Username and captcha fields are left out when null.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    @SerialName("device_id") val deviceId: String,
    @SerialName("device_name") val deviceName: String,
    @Required val platform: String = "android",
    @Required @SerialName("app_version") val appVersion: String = "0.4.17",
    val username: String? = null,
    @SerialName("captcha_token") val captchaToken: String? = null,
    @SerialName("captcha_answer") val captchaAnswer: String? = null,
)
