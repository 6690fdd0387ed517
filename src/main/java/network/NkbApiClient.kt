/*
 * Wraps one OkHttpClient to call the server's JSON API. Each endpoint method except downloadApk
 * builds a POST request on a URL from buildUrl, adds the bearer token, device id, client and proof
 * headers it needs, and hands the request to execute. execute runs the blocking call on the IO
 * dispatcher, turns any non-2xx status into an ApiException through parseErrorResponse, and passes
 * the body text to a per-call parser that decodes it with ServerMessageCodec.json. Login,
 * register, refresh and the device challenge send no Authorization header, while logout and
 * createTurn send both client and proof headers.
 */
package network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.crash.ClientCrashUploadResponse
import java.io.File

class NkbApiClient(
    val httpClient: OkHttpClient,
) {
    /**
     * Read once when the client is constructed, so a later change to ServerEndpoints.apiBaseUrl
     * does not reach an existing instance.
     */
    private val baseUrl: String = ServerEndpoints.apiBaseUrl

    companion object {
        /**
         * Content type of every request body sent by this client: JSON in UTF-8.
         */
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Sent as X-NKB-Public-Config-Key on crash reports, and only when it is not blank.
         */
        private const val PUBLIC_CONFIG_KEY = "YOUR_PUBLIC_CONFIG_KEY"
    }

    /**
     * Builds the exception for a failed response but does not throw it; execute throws it. A body
     * that decodes as ErrorEnvelope gives the server's error code as detail and its message, with
     * the HTTP status as code. A missing error object leaves detail empty and the message "HTTP
     * <status>".
     */
    fun parseErrorResponse(status: Int, body: String): ApiException {
        return try {
            val errorEnvelope = ServerMessageCodec.json.decodeFromString(ErrorEnvelope.serializer(), body)
            ApiException(
                detail = errorEnvelope.error?.code.orEmpty(),
                code = status,
                message = errorEnvelope.error?.message ?: "HTTP $status",
            )
        } catch (e: Throwable) {
            // Any parse failure lands here with an empty error code. The message is the first 240
            // characters of the raw body; for example, status 502 with a blank body gives "HTTP
            // 502".
            ApiException(
                detail = "",
                code = status,
                message = body.take(240).ifBlank { "HTTP $status" },
            )
        }
    }

    /**
     * Tags a request with the platform, the app version and the caller's integrity and risk
     * values; header() replaces any earlier value under the same name.
     */
    private fun Request.Builder.addClientHeaders(clientHeaders: ClientSecurityHeaders) {
        header("X-NKB-Client-Platform", "android")
        header("X-NKB-Client-Version", "0.4.17")
        header("X-NKB-Client-Integrity", clientHeaders.clientIntegrity)
        header("X-NKB-Client-Risk", clientHeaders.clientRisk)
    }

    /**
     * Adds the request-proof headers; the challenge id and the nonce are optional and are left out
     * entirely when null rather than sent empty.
     */
    private fun Request.Builder.addProofHeaders(proofHeaders: RequestProofHeaders) {
        header("X-NKB-Proof-Version", proofHeaders.version)
        header("X-NKB-Proof-Ts", proofHeaders.proofTs)
        header("X-NKB-Proof-Signature", proofHeaders.signature)
        proofHeaders.challengeId?.let { header("X-NKB-Proof-Challenge-Id", it) }
        proofHeaders.proofNonce?.let { header("X-NKB-Proof-Nonce", it) }
    }

    // Runs the call off the main thread; non-successful responses are turned into an ApiException.
    suspend fun <T> execute(request: Request, responseParser: (String) -> T): T {
        // OkHttp's execute blocks the thread, so the call runs on Dispatchers.IO; network failures
        // come out of here as IOException.
        return withContext(Dispatchers.IO) {
            // use closes the response even when parseErrorResponse's exception or the parser's
            // exception is thrown.
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                // isSuccessful is true only for codes 200 to 299, so any other status, 3xx
                // included, goes to parseErrorResponse.
                if (!response.isSuccessful) {
                    throw parseErrorResponse(response.code, responseBody)
                }
                // Exceptions from the parser, such as a decoding error on a malformed 2xx body,
                // propagate unchanged to the caller.
                responseParser(responseBody)
            }
        }
    }

    /**
     * Asks for a proof challenge with an empty JSON object as body; it carries the device token
     * and the client headers, but no proof headers.
     */
    suspend fun requestProofChallenge(deviceToken: String, deviceId: String, clientHeaders: ClientSecurityHeaders): RequestProofChallengeResponse {
        val url = buildUrl("/v1/auth/proof-challenge")
        return execute(request = Request.Builder().apply {
            url(url)
            header("Authorization", "Bearer $deviceToken")
            header("X-Device-Id", deviceId)
            addClientHeaders(clientHeaders)
            method("POST", "{}".toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(RequestProofChallengeResponse.serializer(), it) }
    }

    /**
     * Sends only the device id and the purpose as JSON, with no auth, client or proof headers.
     */
    suspend fun requestDeviceChallenge(
        deviceId: String,
        purpose: String,
    ): DeviceChallengeResponse {
        val url = buildUrl("/v1/auth/device-challenge")
        val body = ServerMessageCodec.json.encodeToString(
            DeviceChallengeRequest.serializer(),
            DeviceChallengeRequest(deviceId = deviceId, purpose = purpose),
        )
        return execute(request = Request.Builder().apply {
            url(url)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(DeviceChallengeResponse.serializer(), it) }
    }

    /**
     * Sends the credentials and the device binding as JSON with no Authorization header; any
     * non-2xx reply is thrown as ApiException.
     */
    suspend fun login(
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
        deviceBinding: DeviceBindingPayload,
    ): LoginResponse {
        val loginUrl = buildUrl("/v1/auth/login")
        val body = ServerMessageCodec.json.encodeToString(
            LoginRequest.serializer(),
            LoginRequest(email, password, deviceId, deviceName, deviceBinding = deviceBinding),
        )
        return execute(request = Request.Builder().apply {
            url(loginUrl)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(LoginResponse.serializer(), it) }
    }

    /**
     * platform and appVersion default to the same values that addClientHeaders puts in its
     * headers; the optional username and captcha values pass straight into RegisterRequest.
     */
    suspend fun register(
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
        platform: String = "android",
        appVersion: String = "0.4.17",
        username: String? = null,
        captchaToken: String? = null,
        captchaAnswer: String? = null,
    ): RegisterResponse {
        val registerUrl = buildUrl("/v1/auth/register")
        val body = ServerMessageCodec.json.encodeToString(
            RegisterRequest.serializer(),
            RegisterRequest(email, password, deviceId, deviceName, platform, appVersion, username, captchaToken, captchaAnswer),
        )
        return execute(request = Request.Builder().apply {
            url(registerUrl)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(RegisterResponse.serializer(), it) }
    }

    /**
     * The body string is sent exactly as given, so the caller builds the JSON. The reply is only
     * tried as JSON, and runCatching swallows any parse failure. The method returns nothing, so
     * only a non-2xx status or a network error reaches the caller.
     */
    suspend fun logout(deviceToken: String, deviceId: String, body: String, clientHeaders: ClientSecurityHeaders, proofHeaders: RequestProofHeaders) {
        val logoutUrl = buildUrl("/v1/auth/logout")
        execute(request = Request.Builder().apply {
            url(logoutUrl)
            header("Authorization", "Bearer $deviceToken")
            header("X-Device-Id", deviceId)
            addClientHeaders(clientHeaders)
            addProofHeaders(proofHeaders)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { responseBody ->
            if (responseBody.isNotBlank()) {
                runCatching { ServerMessageCodec.json.parseToJsonElement(responseBody) }
            }
        }
    }

    /**
     * Posts a caller-built turn body with the bearer token, device id, client and proof headers,
     * and decodes the reply through BufferedTurnResponse's own serializer.
     */
    suspend fun createTurn(
        deviceToken: String,
        deviceId: String,
        body: String,
        clientHeaders: ClientSecurityHeaders,
        proofHeaders: RequestProofHeaders,
    ): BufferedTurnResponse {
        val turnsUrl = buildUrl("/v1/turns")
        return execute(request = Request.Builder().apply {
            url(turnsUrl)
            header("Authorization", "Bearer $deviceToken")
            header("X-Device-Id", deviceId)
            addClientHeaders(clientHeaders)
            addProofHeaders(proofHeaders)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(BufferedTurnResponse.serializer(), it) }
    }

    /**
     * token, deviceId and both header sets are nullable, so a report can be posted with no device
     * identity; then the config-key header, when set, is the only extra header.
     */
    suspend fun sendCrashReport(body: String, token: String?, deviceId: String?, clientHeaders: ClientSecurityHeaders?, proofHeaders: RequestProofHeaders?): ClientCrashUploadResponse {
        val crashReportUrl = buildUrl("/v1/client-crash-reports")
        return execute(request = Request.Builder().apply {
            url(crashReportUrl)
            if (PUBLIC_CONFIG_KEY.isNotBlank()) {
                header("X-NKB-Public-Config-Key", PUBLIC_CONFIG_KEY)
            }
            // Device auth headers are sent only when both token and device id are present
            if (!token.isNullOrBlank() && !deviceId.isNullOrBlank()) {
                header("Authorization", "Bearer $token")
                header("X-Device-Id", deviceId)
                // Client and proof headers are added only inside the authenticated branch, and
                // each only when supplied.
                if (clientHeaders != null) addClientHeaders(clientHeaders)
                if (proofHeaders != null) addProofHeaders(proofHeaders)
            }
            // A non-2xx status throws; a success body decodes into the upload response.
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(ClientCrashUploadResponse.serializer(), it) }
    }

    /**
     * Exchanges the refresh token for new tokens. Like login, it carries no Authorization header; a
     * fresh device binding proves the key.
     */
    suspend fun refresh(refreshToken: String, deviceId: String, deviceBinding: DeviceBindingPayload): RefreshResponse {
        val refreshUrl = buildUrl("/v1/auth/refresh")
        val body = ServerMessageCodec.json.encodeToString(
            RefreshRequest.serializer(),
            RefreshRequest(refreshToken = refreshToken, deviceId = deviceId, deviceBinding = deviceBinding),
        )
        return execute(request = Request.Builder().apply {
            url(refreshUrl)
            method("POST", body.toRequestBody(JSON_MEDIA_TYPE))
        }.build()) { ServerMessageCodec.json.decodeFromString(RefreshResponse.serializer(), it) }
    }

    /**
     * Downloads the APK at an absolute URL with no headers into destination, through its .part
     * file; onProgress gets (bytes so far, total or null).
     */
    suspend fun downloadApk(url: String, destination: File, onProgress: (Long, Long?) -> Unit) {
        // The download work is done by ApkDownloadJob, which receives this client, the target file
        // and the progress callback, and runs on the IO dispatcher.
        withContext(Dispatchers.IO, ApkDownloadJob(url, destination, this, onProgress, null) as suspend CoroutineScope.() -> Unit)
    }

    /**
     * Trims only the trailing slashes of the base and appends the path unchanged, so the path must
     * start with a slash. For example, a base ending in "/api/" plus "/v1/turns" gives
     * ".../api/v1/turns".
     */
    fun buildUrl(path: String): String = buildString {
        append(baseUrl.trimEnd('/'))
        append(path)
    }
}
