/*
 * Drives NkbApiClient against a MockWebServer and checks what goes on the wire: which auth and
 * challenge endpoints are called, with which headers and bodies. It also checks that
 * device-binding and request-proof signatures verify under the public key the client sends or
 * stores. Each test queues replies in the order the client will make its requests, then reads the
 * recorded requests back in that same order. Each canonical string is rebuilt line by line here
 * and its ECDSA signature verified independently of DeviceBinder. setUp installs a keystore
 * provider and points the base URL property at the mock server before the client is created.
 */
package network

import app.log.Telemetry
import app.storage.DeviceBinder
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NkbApiClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var client: NkbApiClient
    private lateinit var binder: DeviceBinder
    /**
     * A token-shaped value whose middle part is base64url JSON carrying jti jti-1. Both proof
     * versions are expected to sign that jti.
     */
    private val token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"jti":"jti-1"}""".toByteArray()) + ".s"
    private val clientHeaders = ClientSecurityHeaders("signature_unchecked", "debuggable")

    @Before
    fun setUp() {
        // The provider must be installed before DeviceBinder creates or loads its key.
        AndroidKeyStoreProvider.install()
        server.start()
        // The property is set before the client is created and cleared in tearDown, so it applies
        // only to this test's client.
        System.setProperty("nkb.api.base_url", server.url("/").toString())
        client = NkbApiClient(createHttpClient(Telemetry(app)))
        binder = DeviceBinder(app, null)
    }

    @After
    fun tearDown() {
        System.clearProperty("nkb.api.base_url")
        server.shutdown()
    }

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun RecordedRequest.json(): JsonObject = Json.parseToJsonElement(body.readUtf8()).jsonObject

    /**
     * getValue throws when the key is absent, so a missing field fails the test instead of
     * comparing as null.
     */
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Hashes the body text as sent and encodes the digest as base64url without padding, the form
     * both canonical strings carry.
     */
    private fun sha256(text: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    /**
     * Drops the PEM armour lines, decodes the rest as an X.509 EC public key, and checks a
     * SHA256withECDSA signature over the UTF-8 canonical text. The signature is standard base64,
     * unlike the URL-safe body hash.
     */
    private fun verifies(pem: String, canonical: String, signature: String): Boolean {
        val der = Base64.getDecoder().decode(pem.lines().filterNot { it.startsWith("-----") }.joinToString(""))
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(canonical.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }

    @Test
    fun loginAndRefreshCarryABindingSignedWithTheKeyTheySend() = runBlocking {
        // Replies are consumed in request order: device challenge, login, refresh.
        reply(200, """{"ok":true,"challenge_id":"c1","device_id":"d1","intent":"login","nonce":"n1","expires_at":"x"}""")
        reply(200, """{"ok":true,"user_id":"u1","device_id":"d1","access_token":"a1","refresh_token":"r1","expires_in":60}""")
        reply(200, """{"ok":true,"access_token":"a2","refresh_token":"r2","expires_in":60}""")
        val binding = binder.createBinding(client.requestDeviceChallenge("d1", "login"), "d1")
        assertEquals("a1", client.login("e@x.y", "pw", "d1", "Pixel", binding).accessToken)
        assertEquals("r2", client.refresh("r1", "d1", binding).refreshToken)

        val challenge = server.takeRequest()
        assertEquals("POST /v1/auth/device-challenge", "${challenge.method} ${challenge.path}")
        assertEquals(listOf("d1", "login"), challenge.json().run { listOf(text("device_id"), text("purpose")) })
        val login = server.takeRequest()
        assertEquals("/v1/auth/login", login.path)
        // Login is sent without an Authorization header.
        assertNull(login.getHeader("Authorization"))
        val body = login.json()
        assertEquals(listOf("e@x.y", "pw", "d1", "Pixel", "android", "0.4.17"),
            listOf("email", "password", "device_id", "device_name", "platform", "app_version").map { body.text(it) })
        val sent = body.getValue("device_binding").jsonObject
        // The binding canonical form has six newline-joined lines: a fixed tag, challenge id,
        // nonce, device id, the fingerprint hash as sent, and the intent.
        val canonical = listOf("nkb-device-binding-v1", "c1", "n1", "d1", sent.text("fingerprint_hash"), "login").joinToString("\n")
        assertEquals("c1", sent.text("challenge_id"))
        assertTrue(verifies(sent.text("public_key_pem"), canonical, sent.text("signature")))
        val refresh = server.takeRequest()
        assertEquals("/v1/auth/refresh", refresh.path)
        val sentRefresh = refresh.json()
        assertEquals(listOf("r1", "d1"), listOf(sentRefresh.text("refresh_token"), sentRefresh.text("device_id")))
        // Refresh resends the same binding object unchanged.
        assertEquals(sent, sentRefresh.getValue("device_binding"))
    }

    @Test
    fun v1ProofFromAServerChallengeVerifiesForTheExactRequest() = runBlocking {
        reply(200, """{"ok":true,"challenge_id":"pc1","device_id":"d1","nonce":"pn1","expires_at":"x"}""")
        // An empty 200 reply is enough for logout.
        reply(200, "")
        val body = """{"refresh_token": "r1"}"""
        // The method is passed in lower case, yet the signature verifies against the recorded
        // upper-case method, so signing must use the upper-case form.
        val proof = binder.signRequestV1(client.requestProofChallenge(token, "d1", clientHeaders), "d1", "post", "/v1/auth/logout", token, body)
        client.logout(token, "d1", body, clientHeaders, proof)

        val challenge = server.takeRequest()
        // The proof challenge is sent with the bearer token, the device and client identity
        // headers, and an empty JSON object as its body.
        assertEquals(listOf("/v1/auth/proof-challenge", "Bearer $token", "d1", "android", "0.4.17", "signature_unchecked", "debuggable", "{}"),
            listOf(challenge.path, challenge.getHeader("Authorization"), challenge.getHeader("X-Device-Id"),
                challenge.getHeader("X-NKB-Client-Platform"), challenge.getHeader("X-NKB-Client-Version"),
                challenge.getHeader("X-NKB-Client-Integrity"), challenge.getHeader("X-NKB-Client-Risk"), challenge.body.readUtf8()))
        assertNull(challenge.getHeader("X-NKB-Proof-Signature"))
        val logout = server.takeRequest()
        val sentBody = logout.body.readUtf8()
        assertEquals(body, sentBody)
        // A v1 proof names the server challenge and sends no nonce header.
        assertEquals(listOf("1", "pc1", null), listOf("Version", "Challenge-Id", "Nonce").map { logout.getHeader("X-NKB-Proof-$it") })
        // The v1 canonical lines are: tag, challenge id, nonce, timestamp header, method, path,
        // device id, token jti, body hash, platform and app version.
        val canonical = listOf("nkb-request-proof-v1", "pc1", "pn1", logout.getHeader("X-NKB-Proof-Ts"), logout.method, logout.path,
            "d1", "jti-1", sha256(sentBody), "android", "0.4.17").joinToString("\n")
        assertTrue(verifies(binder.loadBindingKey()!!.publicKeyPem, canonical, logout.getHeader("X-NKB-Proof-Signature")!!))
    }

    @Test
    fun v2ProofWithALocalNonceVerifiesForTheExactRequest() = runBlocking {
        reply(200, """{"ok":true,"turn_id":"t1","result_text":"你好","usage":{"total_token_count":3}}""")
        val body = """{"preview_text":"hi"}"""
        val turn = client.createTurn(token, "d1", body, clientHeaders, binder.signRequestV2("d1", "POST", "/v1/turns", token, body))
        assertEquals(listOf("t1", "你好", 3), listOf(turn.turnId, turn.resultText, turn.usage?.totalTokenCount))

        val request = server.takeRequest()
        val nonce = request.getHeader("X-NKB-Proof-Nonce")!!
        // v2 sends a 32-character locally made nonce and no challenge id.
        assertEquals(listOf("2", null, 32), listOf(request.getHeader("X-NKB-Proof-Version"), request.getHeader("X-NKB-Proof-Challenge-Id"), nonce.length))
        // Unlike v1, the v2 canonical form has no challenge id and puts the timestamp before the
        // nonce.
        val canonical = listOf("nkb-request-proof-v2", request.getHeader("X-NKB-Proof-Ts"), nonce, request.method, request.path,
            "d1", "jti-1", sha256(request.body.readUtf8()), "android", "0.4.17").joinToString("\n")
        assertTrue(verifies(binder.loadBindingKey()!!.publicKeyPem, canonical, request.getHeader("X-NKB-Proof-Signature")!!))
        // Appending a query string breaks verification, which shows the signature covers the exact
        // path.
        assertFalse(verifies(binder.loadBindingKey()!!.publicKeyPem, canonical.replace("/v1/turns", "/v1/turns?x=1"),
            request.getHeader("X-NKB-Proof-Signature")!!))
    }

    @Test
    fun errorResponsesBecomeApiExceptionsWithTheirCode() {
        // The first reply carries an error envelope. The second has an empty body, so its detail
        // is empty and its message falls back to HTTP plus the status code.
        reply(401, """{"request_id":"r","error":{"code":"AUTH_401_INVALID_CREDENTIALS","message":"bad password"}}""")
        reply(502, "")
        for ((detail, code, message) in listOf(Triple("AUTH_401_INVALID_CREDENTIALS", 401, "bad password"), Triple("", 502, "HTTP 502"))) {
            // runBlocking is needed inside the lambda because this test function is not itself
            // wrapped in runBlocking.
            val error = assertThrows(ApiException::class.java) { runBlocking { client.requestDeviceChallenge("d1", "login") } }
            assertEquals(listOf(detail, code, message), listOf(error.detail, error.code, error.message))
        }
    }

    @Test
    fun downloadApkWritesThroughAPartFileAndReportsProgress() = runBlocking {
        reply(200, "apk-bytes")
        reply(404, """{"error":{"code":"NOT_FOUND"}}""")
        val file = File(app.cacheDir, "updates/a.apk")
        val progress = mutableListOf<Pair<Long, Long?>>()
        // Progress is collected as (bytes done, total) pairs.
        client.downloadApk(server.url("/a.apk").toString(), file) { done, total -> progress += done to total }
        assertEquals("apk-bytes", file.readText())
        // The callback fires once at the start and once at the end: 0 of 9 bytes, then 9 of 9.
        assertEquals(listOf(0L to 9L, 9L to 9L), progress)
        // The body goes to a .part file that no longer exists once the download completes.
        assertFalse(File(file.path + ".part").exists())
        // APK downloads carry no Authorization header.
        assertNull(server.takeRequest().getHeader("Authorization"))

        val error = assertThrows(ApiException::class.java) { runBlocking { client.downloadApk(server.url("/b.apk").toString(), file) { _, _ -> } } }
        // On a 404 the error envelope's code becomes the exception's detail.
        assertEquals("NOT_FOUND", error.detail)
    }
}
