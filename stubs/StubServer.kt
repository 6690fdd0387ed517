// Stands in for the app's server (https://api.example and the speech socket wss://voice.example/ws),
// which can't be had: the HTTP API the client calls (client config, captcha, register, device
// challenge, login, refresh, proof challenge, logout, whole-turn upload, crash reports, the latest
// release and its APK) and the speech WebSocket (StubVoiceSocket), on 127.0.0.1, state in memory.
// Tests start it in-process; `main` below starts it alone (see README).
package stubs

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Serves the HTTP routes and the WebSocket upgrade from one MockWebServer, whose Router picks a
 * handler by the request's method and path, turns a StubError into its status with the error
 * envelope, and turns any other exception into a 500. A client must fetch a device challenge
 * before login or refresh, because the binding check removes that challenge from the map, so each
 * challenge is good for one attempt. Login then stores the device key that later request proofs
 * are checked against. Access tokens map to in-memory sessions, and refresh revokes the old
 * session before issuing a new token pair. A version-1 proof uses up a proof challenge, and a
 * version-2 proof records its nonce for the device, so neither proof can be sent twice.
 */
class StubServer(val wsPath: String = "/ws") {
    class Account(val userId: String, val email: String, val password: String)
    class Captcha(val answer: String, val caseSensitive: Boolean, val expiresAt: Instant)
    class Challenge(val id: String, val deviceId: String, val intent: String, val nonce: String, val expiresAt: Instant)
    class Device(val deviceId: String, val userId: String, val publicKeyPem: String, val publicKey: PublicKey, val deviceName: String?)
    class AuthSession(val userId: String, val deviceId: String, val jti: String, val accessToken: String, val refreshToken: String, val expiresAt: Instant) {
        @Volatile var revoked = false
    }
    class Turn(val turnId: String, val transport: String, val sampleRateHz: Int) {
        internal val audio = ByteArrayOutputStream()
        fun audioBytes(): ByteArray = audio.toByteArray()
        @Volatile var transcript: String? = null
        @Volatile var completed = false
        @Volatile var cancelled = false
    }
    class CrashReport(val reportId: String, val authenticated: Boolean, val userId: String?, val body: JsonObject)
    class Release(
        val version: String,
        val versionCode: Long,
        val apk: ByteArray = stubApk(version),
        val notes: List<String> = emptyList(),
        val forceUpdate: Boolean = false,
    ) {
        val publishedAt: Instant = Instant.now()
        val apkPath = "/downloads/android/nkb-ime-$version.apk"
    }

    // Config flags, read on every request.
    @Volatile var registrationEnabled = true
    @Volatile var captchaRequired = true
    @Volatile var captchaCaseSensitive = false
    @Volatile var requestProofRequired = true
    @Volatile var requestProofVersions = listOf("1", "2")
    @Volatile var requestProofPreferredVersion: String? = "2"
    @Volatile var requestProofChallengeSupported = true
    @Volatile var cancelTurnReuse = true
    @Volatile var postTurnPrewarm = true
    @Volatile var idleKeepaliveMs = 12_000L
    @Volatile var accessTokenTtlSeconds = 3600L
    @Volatile var latestRelease = Release("0.4.18", 38, stubApk("0.4.18"), listOf("语音识别更稳定", "修复若干问题"), false)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val tokenKey = ByteArray(32).also { random.nextBytes(it) }
    private val accounts = ConcurrentHashMap<String, Account>()
    private val captchas = ConcurrentHashMap<String, Captcha>()
    private val deviceChallenges = ConcurrentHashMap<String, Challenge>()
    private val proofChallenges = ConcurrentHashMap<String, Challenge>()
    private val usedNonces = ConcurrentHashMap.newKeySet<String>()
    private val devices = ConcurrentHashMap<String, Device>()
    private val sessions = ConcurrentHashMap<String, AuthSession>()
    private val refreshTokens = ConcurrentHashMap<String, AuthSession>()
    internal val turns = ConcurrentHashMap<String, Turn>()
    private val crashes = CopyOnWriteArrayList<CrashReport>()

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"
    val wsUrl: String get() = "ws://127.0.0.1:${server.port}$wsPath"

    fun start(port: Int = 0): StubServer {
        server.dispatcher = Router()
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** Points the app's `nkb.api.base_url` and `nkb.voice.ws_url` at this server. */
    fun applySystemProperties(): StubServer {
        System.setProperty("nkb.api.base_url", baseUrl)
        System.setProperty("nkb.voice.ws_url", wsUrl)
        return this
    }

    /** Stops the server and clears the two properties if they still point here. */
    fun shutdown() {
        if (System.getProperty("nkb.api.base_url") == baseUrl) System.clearProperty("nkb.api.base_url")
        if (System.getProperty("nkb.voice.ws_url") == wsUrl) System.clearProperty("nkb.voice.ws_url")
        server.shutdown()
    }

    // State for tests.
    fun addAccount(email: String, password: String): String =
        Account(newId("usr"), email.trim().lowercase(Locale.US), password).also { accounts[it.email] = it }.userId
    fun captchaAnswer(captchaToken: String): String? = captchas[captchaToken]?.answer
    fun device(deviceId: String): Device? = devices[deviceId]
    /** True for a revoked token, and for one this server never issued. */
    fun isRevoked(accessToken: String): Boolean = sessions[accessToken]?.revoked ?: true
    fun turn(turnId: String): Turn? = turns[turnId]
    val crashReports: List<CrashReport> get() = crashes.toList()

    private class StubError(val status: Int, val code: String, override val message: String) : Exception(message)

    private inner class Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // MockWebServer also queues every request it records; the stub keeps its own state.
            server.takeRequest(0, TimeUnit.MILLISECONDS)
            val path = request.requestUrl?.encodedPath.orEmpty()
            val body = request.body.readByteArray()
            return try {
                when ("${request.method} $path") {
                    "GET /v1/client-config" -> clientConfig()
                    "GET /v1/auth/captcha" -> captcha()
                    "POST /v1/auth/register" -> register(parseObject(body))
                    "POST /v1/auth/device-challenge" -> deviceChallenge(parseObject(body))
                    "POST /v1/auth/login" -> login(parseObject(body))
                    "POST /v1/auth/refresh" -> refresh(parseObject(body))
                    "POST /v1/auth/proof-challenge" -> proofChallenge(authenticate(request))
                    "POST /v1/auth/logout" -> logout(request, body)
                    "POST /v1/turns" -> createTurn(request, body)
                    "POST /v1/client-crash-reports" -> crashReport(request, body)
                    "GET /downloads/android/latest.json" -> latestReleaseJson()
                    "GET ${latestRelease.apkPath}" -> MockResponse()
                        .setHeader("Content-Type", "application/vnd.android.package-archive")
                        .setBody(Buffer().write(latestRelease.apk))
                    "GET $wsPath" -> upgrade(request)
                    else -> throw StubError(404, "NOT_FOUND_404", "No route for ${request.method} $path.")
                }
            } catch (e: StubError) {
                json(e.status, errorBody(e.code, e.message))
            } catch (e: Exception) {
                json(500, errorBody("SERVER_500_INTERNAL", e.toString()))
            }
        }
    }

    private fun clientConfig() = ok {
        put("registration_enabled", registrationEnabled)
        put("email_verification_enabled", false)
        put("captcha_required", captchaRequired)
        put("human_check_required", false)
        putJsonArray("supported_input_languages") { listOf("auto", "zh", "en").forEach { add(it) } }
        putJsonArray("supported_output_languages") { listOf("zh", "en").forEach { add(it) } }
        put("default_input_language", "auto")
        put("default_output_language", "zh")
        putJsonArray("language_quick_picks") { listOf("auto", "zh", "en").forEach { add(it) } }
        putJsonArray("supported_app_locales") { listOf("zh", "en").forEach { add(it) } }
        putJsonObject("security_policy") {
            put("request_proof_required", requestProofRequired)
            put("request_proof_ttl_seconds", PROOF_TTL_SECONDS)
            putJsonArray("request_proof_versions") { requestProofVersions.forEach { add(it) } }
            requestProofPreferredVersion?.let { put("request_proof_preferred_version", it) }
            put("request_proof_challenge_supported", requestProofChallengeSupported)
            put("request_proof_nonce_replay_window_seconds", PROOF_TTL_SECONDS)
            putJsonArray("blocked_android_versions") {}
            put("tls_pinning_mode", "off")
            put("security_profile_version", "android-security-2026-04-09")
        }
        putJsonObject("performance_policy") {
            put("live_idle_keepalive_ms", idleKeepaliveMs)
            put("cancel_turn_reuse_enabled", cancelTurnReuse)
            put("post_turn_prewarm_enabled", postTurnPrewarm)
        }
    }

    private fun captcha(): MockResponse {
        val answer = (1..CAPTCHA_LENGTH).map { CAPTCHA_ALPHABET[random.nextInt(CAPTCHA_ALPHABET.length)] }.joinToString("")
        val token = newId("cap")
        captchas[token] = Captcha(answer, captchaCaseSensitive, Instant.now().plusSeconds(CAPTCHA_TTL_SECONDS.toLong()))
        return ok {
            put("captcha_token", token)
            put("captcha_svg", captchaSvg(answer))
            put("expires_in", CAPTCHA_TTL_SECONDS)
            put("case_sensitive", captchaCaseSensitive)
            put("length", answer.length)
        }
    }

    /** The answer's characters as tilted SVG text over noise lines and dots. */
    private fun captchaSvg(answer: String) = buildString {
        fun r(from: Int, until: Int) = from + random.nextInt(until - from)
        append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"180\" height=\"68\" viewBox=\"0 0 180 68\">")
        append("<rect width=\"180\" height=\"68\" fill=\"#f3efe6\"/>")
        repeat(5) { append("<line x1=\"${r(0, 60)}\" y1=\"${r(0, 68)}\" x2=\"${r(120, 180)}\" y2=\"${r(0, 68)}\" stroke=\"#${r(0x888, 0xbbb).toString(16)}\" stroke-width=\"1.5\"/>") }
        answer.forEachIndexed { i, c ->
            val x = 16 + i * 32 + r(-3, 4)
            val y = 46 + r(-6, 7)
            append("<text x=\"$x\" y=\"$y\" font-family=\"monospace\" font-size=\"34\" font-weight=\"bold\" fill=\"#${r(0x123, 0x567).toString(16)}\" transform=\"rotate(${r(-25, 26)} $x $y)\">$c</text>")
        }
        repeat(24) { append("<circle cx=\"${r(0, 180)}\" cy=\"${r(0, 68)}\" r=\"1.2\" fill=\"#777\"/>") }
        append("</svg>")
    }

    private fun register(req: JsonObject): MockResponse {
        if (!registrationEnabled) throw StubError(403, "AUTH_403_REGISTRATION_DISABLED", "Registration is closed.")
        val email = req.text("email")?.trim()?.lowercase(Locale.US).orEmpty()
        val password = req.text("password").orEmpty()
        if (!EMAIL.matches(email)) throw StubError(400, "AUTH_400_EMAIL_INVALID", "A valid email is required.")
        if (password.length < 8) throw StubError(400, "AUTH_400_PASSWORD_TOO_SHORT", "The password needs 8 or more characters.")
        if (captchaRequired) checkCaptcha(req.text("captcha_token", "captchaToken"), req.text("captcha_answer", "captchaAnswer"))
        val account = Account(newId("usr"), email, password)
        if (accounts.putIfAbsent(email, account) != null) throw StubError(409, "AUTH_409_EMAIL_EXISTS", "This email is already registered.")
        // RegisterResponse's own keys are camelCase; both spellings are sent.
        return ok {
            put("user_id", account.userId)
            put("userId", account.userId)
            put("email", email)
            put("verification_required", false)
            put("verificationRequired", false)
        }
    }

    /** A captcha is good for one attempt, right or wrong. */
    private fun checkCaptcha(token: String?, answer: String?) {
        if (token.isNullOrBlank() || answer.isNullOrBlank()) throw StubError(400, "AUTH_400_CAPTCHA_REQUIRED", "The captcha token and answer are required.")
        val captcha = captchas.remove(token.trim())
        val given = answer.trim()
        val right = captcha != null && captcha.expiresAt.isAfter(Instant.now()) &&
            given.equals(captcha.answer, ignoreCase = !captcha.caseSensitive)
        if (!right) throw StubError(400, "AUTH_400_CAPTCHA_INVALID", "The captcha answer is wrong or has expired.")
    }

    private fun deviceChallenge(req: JsonObject): MockResponse {
        val deviceId = requireDeviceId(req)
        val intent = (req.text("purpose", "intent") ?: "login").trim().lowercase(Locale.US)
        val challenge = Challenge(newId("dch"), deviceId, intent, nonce(), Instant.now().plusSeconds(CHALLENGE_TTL_SECONDS.toLong()))
        deviceChallenges[challenge.id] = challenge
        return ok {
            put("challenge_id", challenge.id)
            put("device_id", deviceId)
            put("intent", intent)
            put("nonce", challenge.nonce)
            put("expires_at", challenge.expiresAt.toString())
        }
    }

    private fun login(req: JsonObject): MockResponse {
        val account = accounts[req.text("email")?.trim()?.lowercase(Locale.US).orEmpty()]
        if (account == null || account.password != req.text("password")) {
            throw StubError(401, "AUTH_401_INVALID_CREDENTIALS", "Wrong email or password.")
        }
        val deviceId = requireDeviceId(req)
        val (pem, key) = verifyDeviceBinding(req["device_binding"] as? JsonObject ?: req["deviceBinding"] as? JsonObject, deviceId)
        devices[deviceId] = Device(deviceId, account.userId, pem, key, req.text("device_name", "deviceName"))
        val session = issueTokens(account.userId, deviceId)
        return ok {
            put("user_id", account.userId)
            put("device_id", deviceId)
            put("role", "user")
            putTokens(session)
        }
    }

    private fun refresh(req: JsonObject): MockResponse {
        val deviceId = requireDeviceId(req)
        val old = req.text("refresh_token", "refreshToken")?.let { refreshTokens[it.trim()] }
        if (old == null || old.revoked || old.deviceId != deviceId) {
            throw StubError(401, "AUTH_401_REFRESH_INVALID", "The refresh token is unknown, revoked or for another device.")
        }
        val (_, key) = verifyDeviceBinding(req["device_binding"] as? JsonObject ?: req["deviceBinding"] as? JsonObject, deviceId)
        if (devices[deviceId]?.publicKey?.encoded?.contentEquals(key.encoded) != true) {
            throw StubError(401, "AUTH_401_DEVICE_KEY_MISMATCH", "The binding key is not the one bound at login.")
        }
        old.revoked = true
        val session = issueTokens(old.userId, deviceId)
        return ok { putTokens(session) }
    }

    private fun proofChallenge(session: AuthSession): MockResponse {
        val challenge = Challenge(newId("pch"), session.deviceId, "request_proof", nonce(), Instant.now().plusSeconds(CHALLENGE_TTL_SECONDS.toLong()))
        proofChallenges[challenge.id] = challenge
        return ok {
            put("challenge_id", challenge.id)
            put("device_id", challenge.deviceId)
            put("nonce", challenge.nonce)
            put("expires_at", challenge.expiresAt.toString())
            put("ttl_seconds", CHALLENGE_TTL_SECONDS)
        }
    }

    private fun logout(request: RecordedRequest, body: ByteArray): MockResponse {
        val session = authenticate(request)
        verifyProof(request, session, body)
        session.revoked = true
        // The body names the refresh token to drop with it (or is "{}").
        val refreshToken = runCatching { parseObject(body).text("refresh_token", "refreshToken") }.getOrNull()
        refreshToken?.let { refreshTokens[it] }?.takeIf { it.deviceId == session.deviceId }?.revoked = true
        return ok {}
    }

    /** The whole-turn upload: the same result the WebSocket gives, computed from the audio sent. */
    private fun createTurn(request: RecordedRequest, body: ByteArray): MockResponse {
        val session = authenticate(request)
        verifyProof(request, session, body)
        val req = parseObject(body)
        val audio = runCatching { Base64.getDecoder().decode(req.text("audio_base64", "audioBase64").orEmpty()) }
            .getOrElse { throw StubError(400, "TURN_400_AUDIO_INVALID", "audio_base64 is not Base64.") }
        val rate = req.text("sample_rate_hz", "sampleRateHz")?.toIntOrNull() ?: 16000
        if (rate <= 0) throw StubError(400, "TURN_400_SAMPLE_RATE_INVALID", "sample_rate_hz must be positive.")
        val turn = Turn(req.text("client_turn_id", "clientTurnId") ?: newId("turn"), "buffered_http", rate)
        turn.audio.write(audio)
        val input = StubAudio.describe(audio, rate, req.text("input_language", "inputLanguage"))
        val result = if (audio.isEmpty()) "" else StubAudio.describe(audio, rate, req.text("output_language", "outputLanguage"))
        turn.transcript = input
        turn.completed = true
        turns[turn.turnId] = turn
        return ok {
            put("session_id", newId("http"))
            put("turn_id", turn.turnId)
            put("transport_mode", "buffered_http")
            put("model", "stub-audio-describer")
            put("action", "replace")
            put("result_text", result)
            put("preview_text", result)
            put("degraded", false)
            put("repair_attempted", false)
            put("saw_tool_call", audio.isNotEmpty())
            if (audio.isEmpty()) put("completion_mode", "no_action")
            put("input_transcription", input)
            putJsonObject("usage") {
                val prompt = (audio.size / 2L * 25 / rate).toInt() + 1
                put("prompt_token_count", prompt)
                put("response_token_count", result.length)
                put("total_token_count", prompt + result.length)
            }
        }
    }

    private fun crashReport(request: RecordedRequest, body: ByteArray): MockResponse {
        val report = parseObject(body)
        if (report.text("exception_class", "exceptionClass") == null || report.text("stacktrace") == null) {
            throw StubError(400, "CRASH_400_REPORT_INVALID", "exception_class and stacktrace are required.")
        }
        // Signed in when it carries a token (then checked with its proof); anonymous otherwise.
        val session = request.getHeader("Authorization")?.let { authenticate(request).also { s -> verifyProof(request, s, body) } }
        val reportId = report.text("report_id", "reportId") ?: newId("crash")
        crashes.add(CrashReport(reportId, session != null, session?.userId, report))
        return ok {
            put("report_id", reportId)
            put("accepted", true)
            put("authenticated", session != null)
        }
    }

    private fun latestReleaseJson(): MockResponse {
        val release = latestRelease
        return json(200, buildJsonObject {
            put("version", release.version)
            put("version_code", release.versionCode)
            put("apk_url", baseUrl + release.apkPath)
            put("sha256", MessageDigest.getInstance("SHA-256").digest(release.apk).joinToString("") { "%02x".format(it) })
            put("published_at", release.publishedAt.toString())
            put("force_update", release.forceUpdate)
            putJsonArray("notes") { release.notes.forEach { add(it) } }
        })
    }

    private fun upgrade(request: RecordedRequest): MockResponse {
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            throw StubError(426, "WS_426_UPGRADE_REQUIRED", "Connect with a WebSocket upgrade.")
        }
        return MockResponse().withWebSocketUpgrade(StubVoiceSocket(this.also { authenticate(request) }))
    }

    /** `Authorization: Bearer <access token>` of a live session, from the device it was issued to. */
    private fun authenticate(request: RecordedRequest): AuthSession {
        val token = request.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (token.isNullOrEmpty()) throw StubError(401, "AUTH_401_TOKEN_MISSING", "Authorization: Bearer <access token> is required.")
        val session = sessions[token]
        if (session == null || session.revoked) throw StubError(401, "AUTH_401_TOKEN_INVALID", "The access token is unknown or revoked.")
        if (session.expiresAt.isBefore(Instant.now())) throw StubError(401, "AUTH_401_TOKEN_EXPIRED", "The access token has expired.")
        if (request.getHeader("X-Device-Id")?.trim() != session.deviceId) {
            throw StubError(401, "AUTH_401_DEVICE_MISMATCH", "X-Device-Id is not the device the token was issued to.")
        }
        return session
    }

    /**
     * Checks the request proof with the key bound at login, over the string the client signs:
     * v1 "nkb-request-proof-v1", challenge id, challenge nonce, ts, then the common tail;
     * v2 "nkb-request-proof-v2", ts, nonce, then the common tail;
     * tail: METHOD, path with query, device id, token jti, base64url SHA-256 of the body, platform, version.
     */
    private fun verifyProof(request: RecordedRequest, session: AuthSession, body: ByteArray) {
        val version = request.getHeader("X-NKB-Proof-Version")?.trim()
        if (version == null) {
            if (requestProofRequired) throw StubError(401, "AUTH_401_PROOF_REQUIRED", "Request proof headers are required.")
            return
        }
        if (version !in requestProofVersions) throw StubError(401, "AUTH_401_PROOF_VERSION_UNSUPPORTED", "Proof version $version is not accepted.")
        val ts = request.getHeader("X-NKB-Proof-Ts")?.trim().orEmpty()
        val signedAt = runCatching { Instant.parse(ts) }.getOrNull()
        if (signedAt == null || Duration.between(signedAt, Instant.now()).abs().seconds > PROOF_TTL_SECONDS) {
            throw StubError(401, "AUTH_401_PROOF_EXPIRED", "The proof timestamp is missing or outside the allowed window.")
        }
        val device = devices[session.deviceId] ?: throw StubError(401, "AUTH_401_DEVICE_NOT_BOUND", "No key is bound to this device.")
        val tail = listOf(
            request.method.orEmpty().uppercase(Locale.US),
            request.path.orEmpty(),
            session.deviceId,
            session.jti,
            sha256Base64Url(body),
            (request.getHeader("X-NKB-Client-Platform") ?: "android").trim().lowercase(Locale.US),
            (request.getHeader("X-NKB-Client-Version") ?: "0.4.17").trim(),
        )
        var nonce: String? = null
        val head = if (version == "1") {
            val challenge = request.getHeader("X-NKB-Proof-Challenge-Id")?.trim()?.let { proofChallenges.remove(it) }
            if (challenge == null || challenge.deviceId != session.deviceId || challenge.expiresAt.isBefore(Instant.now())) {
                throw StubError(401, "AUTH_401_PROOF_CHALLENGE_INVALID", "The proof challenge is unknown, used, expired or for another device.")
            }
            listOf("nkb-request-proof-v1", challenge.id, challenge.nonce, ts)
        } else {
            nonce = request.getHeader("X-NKB-Proof-Nonce")?.trim()
            if (nonce.isNullOrEmpty() || "${session.deviceId} $nonce" in usedNonces) {
                throw StubError(401, "AUTH_401_PROOF_REPLAYED", "The proof nonce is missing or was already used.")
            }
            listOf("nkb-request-proof-v2", ts, nonce)
        }
        if (!verifySignature(device.publicKey, (head + tail).joinToString("\n"), request.getHeader("X-NKB-Proof-Signature"))) {
            throw StubError(401, "AUTH_401_PROOF_INVALID", "The request proof signature does not verify.")
        }
        nonce?.let { usedNonces.add("${session.deviceId} $it") }
    }

    /**
     * Checks a device binding against the challenge issued for this device, over the string the client
     * signs: "nkb-device-binding-v1", challenge id, nonce, device id, fingerprint hash, intent.
     */
    private fun verifyDeviceBinding(binding: JsonObject?, deviceId: String): Pair<String, PublicKey> {
        if (binding == null) throw StubError(400, "AUTH_400_DEVICE_BINDING_REQUIRED", "device_binding is required.")
        val challenge = binding.text("challenge_id", "challengeId")?.trim()?.let { deviceChallenges.remove(it) }
        if (challenge == null || challenge.deviceId != deviceId || challenge.expiresAt.isBefore(Instant.now()) ||
            binding.text("intent")?.trim()?.lowercase(Locale.US) != challenge.intent
        ) {
            throw StubError(401, "AUTH_401_DEVICE_CHALLENGE_INVALID", "The device challenge is unknown, used, expired or for another device.")
        }
        val pem = binding.text("public_key_pem", "publicKeyPem").orEmpty()
        val key = runCatching { parsePublicKey(pem) }
            .getOrElse { throw StubError(400, "AUTH_400_DEVICE_KEY_INVALID", "public_key_pem is not a P-256 public key.") }
        val signed = listOf(
            "nkb-device-binding-v1",
            challenge.id,
            challenge.nonce,
            deviceId,
            binding.text("fingerprint_hash", "fingerprintHash").orEmpty().trim(),
            challenge.intent,
        ).joinToString("\n")
        if (!verifySignature(key, signed, binding.text("signature"))) {
            throw StubError(401, "AUTH_401_DEVICE_BINDING_INVALID", "The device-binding signature does not verify.")
        }
        return pem to key
    }

    /** A JWT-shaped access token (HS256 over the server's own key) whose payload carries the `jti`. */
    private fun issueTokens(userId: String, deviceId: String): AuthSession {
        val now = Instant.now()
        val expiresAt = now.plusSeconds(accessTokenTtlSeconds)
        val jti = newId("jti")
        val header = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = base64Url(buildJsonObject {
            put("sub", userId)
            put("device_id", deviceId)
            put("jti", jti)
            put("iat", now.epochSecond)
            put("exp", expiresAt.epochSecond)
        }.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(tokenKey, "HmacSHA256")) }
        val token = "$header.$payload." + base64Url(mac.doFinal("$header.$payload".toByteArray()))
        val session = AuthSession(userId, deviceId, jti, token, "rt_" + nonce() + nonce(), expiresAt)
        sessions[session.accessToken] = session
        refreshTokens[session.refreshToken] = session
        return session
    }

    private fun JsonObjectBuilder.putTokens(session: AuthSession) {
        put("access_token", session.accessToken)
        put("refresh_token", session.refreshToken)
        put("expires_in", accessTokenTtlSeconds)
    }

    private fun requireDeviceId(req: JsonObject): String =
        req.text("device_id", "deviceId")?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw StubError(400, "AUTH_400_DEVICE_ID_REQUIRED", "device_id is required.")

    private fun nonce(): String = base64Url(ByteArray(24).also { random.nextBytes(it) })

    private fun parseObject(body: ByteArray): JsonObject =
        runCatching { Json.parseToJsonElement(body.decodeToString()) as JsonObject }
            .getOrElse { throw StubError(400, "REQUEST_400_INVALID_JSON", "The body is not a JSON object.") }

    private fun ok(fill: JsonObjectBuilder.() -> Unit) = json(200, buildJsonObject {
        put("ok", true)
        put("request_id", newId("req"))
        put("trace_id", newId("trc"))
        fill()
    })

    private fun json(status: Int, body: JsonObject) = MockResponse()
        .setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(body.toString())

    internal companion object {
        const val PROOF_TTL_SECONDS = 300
        const val CHALLENGE_TTL_SECONDS = 120
        const val CAPTCHA_TTL_SECONDS = 300
        const val CAPTCHA_LENGTH = 5
        const val CAPTCHA_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        fun newId(prefix: String) = prefix + "_" + UUID.randomUUID().toString().replace("-", "")

        /** The error envelope `{"request_id","trace_id","error":{"code","message"}}`. */
        fun errorBody(code: String, message: String) = buildJsonObject {
            put("request_id", newId("req"))
            put("trace_id", newId("trc"))
            putJsonObject("error") {
                put("code", code)
                put("message", message)
            }
        }

        fun JsonObject.text(vararg keys: String): String? = keys.firstNotNullOfOrNull { (this[it] as? JsonPrimitive)?.contentOrNull }

        fun base64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        fun sha256Base64Url(bytes: ByteArray) = base64Url(MessageDigest.getInstance("SHA-256").digest(bytes))

        /** PEM "PUBLIC KEY" (SubjectPublicKeyInfo) of a P-256 key. */
        fun parsePublicKey(pem: String): PublicKey {
            val der = Base64.getMimeDecoder().decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", ""))
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der)) as ECPublicKey
            require(key.params.curve.field.fieldSize == 256) { "not P-256" }
            return key
        }

        /** SHA256withECDSA, DER signature in standard Base64, over the UTF-8 bytes of [text]. */
        fun verifySignature(key: PublicKey, text: String, signature: String?): Boolean = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(text.toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(signature.orEmpty().trim()))
            }
        }.getOrDefault(false)

        /** The bytes served as the release's APK: a small zip naming the version. */
        fun stubApk(version: String): ByteArray {
            val bytes = ByteArrayOutputStream()
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("release.txt"))
                zip.write("NKB voice keyboard $version (stand-in release)\n".toByteArray())
                zip.closeEntry()
            }
            return bytes.toByteArray()
        }
    }
}

/** Starts the stand-in server alone on 127.0.0.1 (port from the first argument, random by default) and waits. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Stand-in server on ${server.baseUrl}")
    println("Speech WebSocket on ${server.wsUrl}")
    println("App properties: -Dnkb.api.base_url=${server.baseUrl} -Dnkb.voice.ws_url=${server.wsUrl}")
    CountDownLatch(1).await()
}
