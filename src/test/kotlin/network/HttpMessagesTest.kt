/*
 * Pins the JSON wire format of the HTTP bodies. Each server response is decoded from snake_case
 * text into the expected data class, and each client request is encoded and compared as an exact
 * string. The Case holder pairs a serializer with its text and expected value, so one loop can
 * check many types. The nearly empty config case shows which defaults fill absent keys. String
 * equality on the encoding side also fixes key order and which default-valued fields are written.
 */
package network

import kotlinx.serialization.KSerializer
import org.junit.Assert.assertEquals
import org.junit.Test

/** The HTTP bodies as NkbApiClient writes and reads them through ServerMessageCodec.json. */
class HttpMessagesTest {
    private val json = ServerMessageCodec.json

    /**
     * The shared type parameter ties serializer and expected value together, so a mismatched
     * pairing does not compile.
     */
    private class Case<T>(val serializer: KSerializer<T>, val text: String, val value: T) {
        fun decoded() = ServerMessageCodec.json.decodeFromString(serializer, text)
    }

    @Test
    fun decodesServerResponses() {
        // The fragment has no braces, so it can be spliced in at the start of any object.
        val ids = """"ok":true,"request_id":"r1","trace_id":"t1""""
        // The second config case gives only the two nested objects, so every other field takes its
        // class default. For example, languages default to auto, proof challenge support to true,
        // pinning mode to off and thinking level to medium. Later cases also omit fields that the
        // constructor fills: caseSensitive false and length 5 for the captcha, ttlSeconds 0 for
        // the proof challenge, and forceUpdate false with no notes for the release.
        val cases = listOf(
            Case(ClientConfigResponse.serializer(),
                """{$ids,"registration_enabled":true,"email_verification_enabled":true,"captcha_required":true,
                   "captcha_url":"c","human_check_required":true,"human_check_url":"h","supported_input_languages":["auto","en"],
                   "supported_output_languages":["en"],"default_input_language":"en","default_output_language":"zh",
                   "language_quick_picks":["en"],"supported_app_locales":["zh-CN"],
                   "security_policy":{"request_proof_required":true,"request_proof_ttl_seconds":60,"request_proof_versions":["1","2"],
                     "request_proof_preferred_version":"1","request_proof_challenge_supported":false,
                     "request_proof_nonce_replay_window_seconds":300,"minimum_android_version":"0.4.0",
                     "blocked_android_versions":["0.4.1"],"tls_pinning_mode":"shadow","security_profile_version":"p1"},
                   "performance_policy":{"live_idle_keepalive_ms":12000,"gemini_prewarm_window_ms":5000,
                     "gemini_live_max_output_tokens":256,"gemini_live_temperature":0.5,"gemini_live_thinking_level":"low",
                     "gemini_live_include_thoughts":true,"cancel_turn_reuse_enabled":true,"post_turn_prewarm_enabled":true}}""",
                ClientConfigResponse(true, "r1", "t1", true, true, true, "c", true, "h", listOf("auto", "en"), listOf("en"),
                    "en", "zh", listOf("en"), listOf("zh-CN"),
                    SecurityPolicyResponse(true, 60, listOf("1", "2"), "1", false, 300, "0.4.0", listOf("0.4.1"), "shadow", "p1"),
                    PerformancePolicyResponse(12000L, 5000L, 256, 0.5, "low", true, true, true))),
            Case(ClientConfigResponse.serializer(), """{"security_policy":{},"performance_policy":{}}""",
                ClientConfigResponse(false, null, null, false, false, false, null, false, null, emptyList(), emptyList(),
                    "auto", "auto", emptyList(), emptyList(),
                    SecurityPolicyResponse(false, 0, emptyList(), null, true, 0, null, emptyList(), "off", null),
                    PerformancePolicyResponse(0L, 0L, null, 0.0, "medium", false, false, false))),
            Case(BufferedTurnResponse.serializer(),
                """{$ids,"session_id":"s1","turn_id":"u1","transport_mode":"buffered_http","model":"m","action":"replace",
                   "result_text":"r","preview_text":"p","degraded":true,"result_source":"repair_pass","repair_attempted":true,
                   "saw_tool_call":true,"completion_mode":"repair_pass","input_transcription":"i",
                   "usage":{"prompt_token_count":1,"response_token_count":2,"tool_use_prompt_token_count":3,
                     "thoughts_token_count":4,"total_token_count":10}}""",
                BufferedTurnResponse(true, "r1", "t1", "s1", "u1", "buffered_http", "m", "replace", "r", "p", true,
                    "repair_pass", true, true, "repair_pass", "i", BufferedTurnUsage(1, 2, 3, 4, 10))),
            Case(LoginResponse.serializer(),
                """{$ids,"user_id":"u","device_id":"d","role":"user","access_token":"a","refresh_token":"f","expires_in":3600}""",
                LoginResponse(true, "r1", "t1", "u", "d", "user", "a", "f", 3600L)),
            Case(RefreshResponse.serializer(), """{$ids,"access_token":"a","refresh_token":"f","expires_in":3600}""",
                RefreshResponse(true, "r1", "t1", "a", "f", 3600L)),
            Case(ErrorEnvelope.serializer(), """{"ok":false,"request_id":"r1","trace_id":"t1","error":{"code":"E","message":"m"}}""",
                ErrorEnvelope("r1", "t1", ErrorPayload("E", "m"))),
            Case(CaptchaChallengeResponse.serializer(), """{$ids,"captcha_token":"c","captcha_svg":"<svg/>","expires_in":120}""",
                CaptchaChallengeResponse(true, "r1", "t1", "c", "<svg/>", 120, caseSensitive = false, length = 5)),
            Case(DeviceChallengeResponse.serializer(),
                """{$ids,"challenge_id":"c","device_id":"d","intent":"login","nonce":"n","expires_at":"e"}""",
                DeviceChallengeResponse(true, "r1", "t1", "c", "d", "login", "n", "e")),
            Case(RequestProofChallengeResponse.serializer(),
                """{$ids,"challenge_id":"c","device_id":"d","nonce":"n","expires_at":"e"}""",
                RequestProofChallengeResponse(true, "r1", "t1", "c", "d", "n", "e", ttlSeconds = 0)),
            Case(AndroidLatestReleaseResponse.serializer(),
                """{"version":"0.4.18","version_code":38,"apk_url":"a","sha256":"h","published_at":"p"}""",
                AndroidLatestReleaseResponse("0.4.18", 38L, "a", "h", "p", forceUpdate = false, minSupportedVersion = null, notes = emptyList())),
        )
        // The raw text is the assertion message, so a failure shows which body broke.
        for (case in cases) assertEquals(case.text, case.value, case.decoded())
    }

    @Test
    fun encodesClientRequests() {
        val binding = DeviceBindingPayload("c", "login", "h", "s", "k", "sig")
        // The same binding JSON is spliced into the login and refresh cases, so the nested object
        // must serialise identically on its own and inside a request.
        val bindingJson = """{"challenge_id":"c","intent":"login","fingerprint_hash":"h","fingerprint_summary":"s","public_key_pem":"k","signature":"sig"}"""
        fun <T> enc(serializer: KSerializer<T>, value: T) = json.encodeToString(serializer, value)
        // platform android, app_version and sample_rate_hz 16000 appear although the cases never
        // set them. They are defaults that the encoder writes out.
        val cases = listOf(
            enc(LoginRequest.serializer(), LoginRequest("e", "p", "d", "n", deviceBinding = binding)) to
                """{"email":"e","password":"p","device_id":"d","device_name":"n","platform":"android","app_version":"0.4.17","device_binding":$bindingJson}""",
            enc(RefreshRequest.serializer(), RefreshRequest("f", "d", binding)) to
                """{"refresh_token":"f","device_id":"d","device_binding":$bindingJson}""",
            enc(BufferedTurnRequest.serializer(), BufferedTurnRequest(previewText = "p", audioBase64 = "AA==", durationMs = 900,
                fallbackReason = "poor_network", clientTurnId = "u1", inputLanguage = "auto", outputLanguage = "en")) to
                """{"preview_text":"p","audio_base64":"AA==","sample_rate_hz":16000,"duration_ms":900,"fallback_reason":"poor_network","client_turn_id":"u1","input_language":"auto","output_language":"en"}""",
            enc(RegisterRequest.serializer(), RegisterRequest("e", "p", "d", "n")) to
                """{"email":"e","password":"p","device_id":"d","device_name":"n","platform":"android","app_version":"0.4.17"}""",
            enc(DeviceChallengeRequest.serializer(), DeviceChallengeRequest(deviceId = "d", purpose = "login")) to
                """{"device_id":"d","purpose":"login"}""",
        )
        for ((actual, expected) in cases) assertEquals(expected, actual)
        // Decoding the binding back checks the round trip for the one type used in both
        // directions.
        assertEquals(binding, json.decodeFromString(DeviceBindingPayload.serializer(), bindingJson))
    }
}
