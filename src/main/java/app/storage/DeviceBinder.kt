package app.storage

import app.log.Telemetry
import network.DeviceBindingPayload
import network.DeviceChallengeResponse
import network.RequestProofChallengeResponse
import network.RequestProofHeaders

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.Instant
import java.util.Locale

/**
 * File: DeviceBinder.kt
 *
 * Purpose:
 * - Manage the Android Keystore entry and canonical signing for device-binding and request-proof flows.
 * - Build a hashed device fingerprint and a short readable device summary for enrollment.
 * - Sign request material in challenge-based v1 mode and locally-nonced v2 mode.
 * - Emit client telemetry around binding and key selection/creation without exposing key material.
 *
 * Control/data flow summary:
 * - Build sanitized attributes or fingerprint inputs from Android device properties.
 * - Create or retrieve an Android Keystore `secp256r1` key, export its public key PEM, and sign canonical binding or proof payloads.
 * - Return payload/header objects for the backend binding and proof endpoints.
 * - Optionally emit observability events through `Telemetry` around binding requests, key selection, and key creation.
 *
 * External/native/system interactions:
 * - `AndroidKeyStore` provider: generates, retrieves, and signs with EC keys.
 * - `Build` and `Base64`: gather device properties and normalize values into stable fingerprint/canonical inputs.
 * - `Telemetry`: captures binding lifecycle steps.
 *
 * Important constraints and invariants:
 * - The private key stays inside the Keystore; only the public key PEM and signatures leave this class.
 * - Canonical string ordering and content must match what the backend verifies.
 * - The public key PEM wraps the key's encoded (X.509 SubjectPublicKeyInfo) form.
 *
 * Gotchas/bad-change warnings:
 * - Changing canonical serialization or hash inputs will break backend signature verification.
 * - Re-generating keys will change the public key.
 */
class DeviceBinder(
    context: Context,
    private val client: Telemetry?
) {
    /**
     * Only the application context is kept, so a passed-in Activity is not retained.
     */
    private val context = context.applicationContext
    private val keyStore by lazy {
        // AndroidKeyStore must be loaded with null before use. The lazy delegate defers this until
        // the first key access.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    }

    /**
     * Returns the Android Keystore alias used for this app's binding key.
     *
     * Returns:
     * - The package-scoped alias string for the app's device-binding key.
     */
    fun keyAlias(): String {
        // The alias includes the package name, so each package ID gets its own binding key.
        return "${context.packageName}.device_binding"
    }

    /**
     * Builds the device-binding signing payload used during enrollment.
     *
     * Preconditions:
     * - `challenge` must have been issued for the same `deviceId`.
     *
     * Postconditions:
     * - Returns a `DeviceBindingPayload` ready to submit to the backend.
     * - If no key exists under the binding alias yet, one is created.
     *
     * Side effects:
     * - May create an Android Keystore key via `createLegacyKey()`.
     * - Emits telemetry events through `client` when available.
     * - Reads hardware/build metadata to produce the fingerprint input.
     *
     * Notes/invariants:
     * - The payload carries a hashed fingerprint and the public key, not the raw fingerprint input.
     * - The signed binding string uses a fixed, newline-joined canonical order.
     *
     * Returns:
     * - A device-binding payload containing key material, fingerprint data, and a proof-of-possession signature.
     */
    fun createBinding(
        challenge: DeviceChallengeResponse,
        deviceId: String
    ): DeviceBindingPayload {
        // A mismatched challenge is rejected before any telemetry, key access or signing.
        require(challenge.deviceId == deviceId) { "Challenge device_id mismatch." }
        val client = client
        if (client != null) {
            val attrs = buildAttributes(challenge.intent)
            // A Keystore error here only affects the telemetry flag. It never aborts binding.
            val hasLegacyAlias = try {
                keyStore.containsAlias(keyAlias())
            } catch (_: Throwable) {
                false
            }
            val props = attrs + mapOf("has_legacy_alias" to hasLegacyAlias)
            client.logInfo("client.device_binding_requested", deviceId, extras = props)
        }
        // Blank ABI entries are dropped so they cannot produce empty items such as "a,,b" in the
        // fingerprint.
        val abis = (Build.SUPPORTED_ABIS?.map { normalizeValue(it) } ?: emptyList())
            .filterNot { it.isBlank() }
        val sdkInt = Build.VERSION.SDK_INT
        // Normalized device properties, one "key=value" per line; only their hash is sent.
        val fingerprintInput = buildList(10) {
            add("manufacturer=" + normalizeValue(Build.MANUFACTURER))
            add("brand=" + normalizeValue(Build.BRAND))
            add("model=" + normalizeValue(Build.MODEL))
            add("device=" + normalizeValue(Build.DEVICE))
            add("product=" + normalizeValue(Build.PRODUCT))
            add("board=" + normalizeValue(Build.BOARD))
            add("hardware=" + normalizeValue(Build.HARDWARE))
            // The SDK level is part of the hashed input, so an OS upgrade changes fingerprintHash.
            add("sdk=$sdkInt")
            add("abis=" + abis.joinToString(","))
        }.joinToString("\n")
        val fingerprintHash = sha256Base64(fingerprintInput)
        val summary = listOf(
            sanitizeField(Build.MANUFACTURER),
            sanitizeField(Build.MODEL),
            "sdk=$sdkInt",
            abis.take(2).joinToString("/") { if (it.isBlank()) "unknown" else it }
        ).filterNot { it.isBlank() }.joinToString(" | ")
        // Caps the readable summary at 512 characters.
        val fingerprintSummary = (if (summary.isBlank()) "Android device" else summary).take(512)
        // The stored key is used first, and a key is only created when none can be loaded.
        val keyMaterial = loadBindingKey() ?: createLegacyKey()
        if (client != null) {
            val props = buildAttributes(challenge.intent) + mapOf("alias_version" to "1")
            client.logInfo("client.device_binding_selected", deviceId, extras = props)
        }
        // The backend rebuilds this exact newline-joined list, so order, trimming and lowercasing
        // must not change. The payload returned below carries the untrimmed challenge fields.
        val canonical = listOf(
            "nkb-device-binding-v1",
            challenge.challengeId.trim(),
            challenge.nonce.trim(),
            deviceId.trim(),
            fingerprintHash.trim(),
            challenge.intent.trim().lowercase(Locale.US)
        ).joinToString("\n")
        val signature = signPayload(keyMaterial.alias, canonical)
        return DeviceBindingPayload(
            challengeId = challenge.challengeId,
            intent = challenge.intent,
            fingerprintHash = fingerprintHash,
            fingerprintSummary = fingerprintSummary,
            publicKeyPem = keyMaterial.publicKeyPem,
            signature = signature
        )
    }

    fun createLegacyKey(): KeyMaterial {
        val alias = keyAlias()
        // An existing entry is reused, so the public key stays the same across calls. Generating a
        // new pair under this alias would replace it.
        val exists = keyStore.containsAlias(alias)
        val client = client
        if (!exists) {
            val generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore"
            )
            val builder = KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
            generator.initialize(builder.build())
            generator.generateKeyPair()
            client?.logInfo(
                "client.device_binding_legacy_created",
                extras = mapOf("alias_version" to "1")
            )
        } else {
            client?.logInfo(
                "client.device_binding_legacy_reused",
                extras = mapOf("alias_version" to "1")
            )
        }
        // Reloads from the store so the result always reflects what the Keystore holds. If the
        // entry is still missing after generation, this throws.
        return loadBindingKey() ?: throw IllegalStateException("Failed to create legacy device binding key.")
    }

    /**
     * Signs a request-proof v1 header set for the backend request-proof verifier.
     *
     * Preconditions:
     * - `challenge` must have been issued for the same `deviceId`.
     * - `accessToken` must contain a resolvable `jti` claim so the canonical string can bind the proof to the session token.
     * - `method` and `path` should match the request that will be sent on the wire.
     *
     * Postconditions:
     * - Returns v1 proof headers whose signature covers the canonical request-proof input.
     * - A fresh signing timestamp is generated for every call.
     *
     * Side effects:
     * - Reads or creates a signing key through `loadBindingKey()`/`createLegacyKey()`.
     * - Current implementation does not emit telemetry directly from this method.
     *
     * Notes/invariants:
     * - The canonical string uses a fixed order and the uppercase HTTP method.
     * - The header set carries the signed `challengeId` and no `proofNonce`.
     *
     * Returns:
     * - `RequestProofHeaders` for the request.
     */
    fun signRequestV1(
        challenge: RequestProofChallengeResponse,
        deviceId: String,
        method: String,
        path: String,
        accessToken: String,
        body: String
    ): RequestProofHeaders {
        require(challenge.deviceId == deviceId) { "Challenge device_id mismatch." }
        // Instant.toString gives ISO-8601 UTC ending in 'Z'. This same string is signed and sent
        // as proofTs, so it must not be reformatted between the two.
        val timestamp = Instant.now().toString()
        val jti = extractJti(accessToken)
        // The body is always hashed. An empty body gives the fixed SHA-256 of the empty string.
        val bodyHash = sha256Base64(body)
        val canonical = listOf(
            "nkb-request-proof-v1",
            challenge.challengeId.trim(),
            challenge.nonce.trim(),
            timestamp.trim(),
            method.trim().uppercase(Locale.US),
            path.trim(),
            deviceId.trim(),
            jti.trim(),
            bodyHash.trim(),
            "android".trim().lowercase(Locale.US),
            "0.4.17".trim()
        ).joinToString("\n")
        val keyMaterial = loadBindingKey() ?: createLegacyKey()
        val signature = signPayload(keyMaterial.alias, canonical)
        return RequestProofHeaders(
            version = "1",
            proofTs = timestamp,
            signature = signature,
            challengeId = challenge.challengeId
        )
    }

    /**
     * Signs a request-proof v2 header set using a locally generated nonce instead of a server-issued challenge.
     *
     * Preconditions:
     * - `accessToken` must contain a resolvable `jti` claim.
     * - The caller must pass the exact path/query string that will be sent on the wire.
     *
     * Postconditions:
     * - Returns v2 proof headers containing a fresh timestamp, nonce, and signature.
     * - The same nonce value is returned in the headers so callers attach the exact signed material.
     *
     * Side effects:
     * - Reads or creates a signing key through `loadBindingKey()`/`createLegacyKey()`.
     * - Uses `SecureRandom` to generate nonce material.
     * - Current implementation does not emit telemetry directly from this method.
     *
     * Notes/invariants:
     * - V2 omits the challenge ID from the canonical string and signs the local nonce instead.
     * - The nonce is 24 random bytes, Base64URL encoded without padding.
     *
     * Returns:
     * - `RequestProofHeaders` for the request.
     */
    fun signRequestV2(
        deviceId: String,
        method: String,
        pathAndQuery: String,
        accessToken: String,
        body: String
    ): RequestProofHeaders {
        val timestamp = Instant.now().toString()
        val nonceBytes = ByteArray(24)
        random.nextBytes(nonceBytes)
        // 24 bytes encode to exactly 32 Base64 characters, so NO_PADDING removes nothing, and the
        // nonce is safe in a header.
        val nonce = Base64.encodeToString(nonceBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val jti = extractJti(accessToken)
        val bodyHash = sha256Base64(body)
        val canonical = listOf(
            "nkb-request-proof-v2",
            timestamp.trim(),
            nonce.trim(),
            method.trim().uppercase(Locale.US),
            pathAndQuery.trim(),
            deviceId.trim(),
            jti.trim(),
            bodyHash.trim(),
            "android".trim().lowercase(Locale.US),
            "0.4.17".trim()
        ).joinToString("\n")
        val keyMaterial = loadBindingKey() ?: createLegacyKey()
        val signature = signPayload(keyMaterial.alias, canonical)
        return RequestProofHeaders(
            version = "2",
            proofTs = timestamp,
            signature = signature,
            proofNonce = nonce
        )
    }

    fun loadBindingKey(): KeyMaterial? {
        val alias = keyAlias()
        // Returns null when the alias is missing or holds no private key. Callers then fall
        // through to createLegacyKey().
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey ?: return null
        // The public key comes from the certificate the Keystore holds for the entry. If there is
        // no certificate, the key counts as absent.
        val certificate = keyStore.getCertificate(alias) ?: return null
        val publicKeyBytes = certificate.publicKey.encoded
        require(publicKeyBytes.isNotEmpty()) { "Missing public key material." }
        val publicKeyPem = buildString {
            append("-----BEGIN PUBLIC KEY-----\n")
            // PEM body lines hold 64 characters. A P-256 SubjectPublicKeyInfo is 91 bytes, which
            // gives 124 Base64 characters, split into lines of 64 and 60.
            append(Base64.encodeToString(publicKeyBytes, Base64.NO_WRAP).chunked(64).joinToString("\n"))
            append("\n-----END PUBLIC KEY-----")
        }
        return KeyMaterial(alias, publicKeyPem, privateKey)
    }

    /**
     * Throws if the alias holds no private key. Callers load or create the key before calling
     * this.
     */
    fun signPayload(alias: String, payload: String): String {
        val privateKey = keyStore.getKey(alias, null) as? PrivateKey
            ?: throw IllegalStateException("Missing private key for alias $alias")
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(privateKey)
        signer.update(payload.toByteArray(Charsets.UTF_8))
        // The signature is encoded as standard Base64 with padding, unlike the URL-safe hashes.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP)
    }

    companion object {
        private val WHITESPACE_REGEX = Regex("\\s+")
        private val JTI_PATTERN = Regex("\"jti\"\\s*:\\s*\"([^\"]+)\"")
        private val random = SecureRandom()

        /**
         * Builds sanitized device attributes used as telemetry properties for binding flows.
         *
         * Notes:
         * - Manufacturer and model are trimmed, whitespace-collapsed and truncated to 64 characters.
         * - Intent is trimmed and lowercased.
         *
         * Returns:
         * - A property map containing the normalized intent, the SDK level, and sanitized manufacturer/model.
         */
        fun buildAttributes(intent: String): Map<String, Any> {
            val normalizedIntent = intent.trim().lowercase(Locale.US)
            val sdkInt = Build.VERSION.SDK_INT
            val manufacturer = sanitizeField(Build.MANUFACTURER)
            val model = sanitizeField(Build.MODEL)
            return mapOf(
                "intent" to normalizedIntent,
                "sdk_int" to sdkInt,
                "manufacturer" to manufacturer,
                "model" to model
            )
        }

        /**
         * Extracts and validates the `jti` claim from an access-token payload.
         *
         * Preconditions:
         * - `accessToken` should be a standard JWT with at least two dot-separated segments.
         * - The token payload must be Base64URL encoded JSON containing a non-blank `jti` claim.
         *
         * Postconditions:
         * - Returns the raw `jti` string exactly as found in the token payload.
         *
         * Side effects:
         * - Performs local decoding/parsing only.
         *
         * Notes/invariants:
         * - Only the payload segment is parsed; the token signature is not checked here.
         *
         * Throws:
         * - `IllegalArgumentException` if the token is malformed or missing a usable `jti` claim.
         *
         * Returns:
         * - The token's `jti` value.
         */
        fun extractJti(accessToken: String): String {
            val parts = accessToken.split(".")
            if (parts.size < 2) {
                throw IllegalArgumentException("Malformed access token.")
            }
            // JWT segments use the Base64URL alphabet. Mapping '-' and '_' back to '+' and '/'
            // lets the standard decoder read them.
            val encoded = parts[1].replace('-', '+').replace('_', '/')
            // Restores the Base64 padding that JWT segments drop. A 22-character segment gets two
            // '=', a 23-character one gets one, and a multiple of 4 gets none, because the outer
            // modulo turns 4 into 0.
            val padding = (4 - (encoded.length % 4)) % 4
            val payload = encoded + "=".repeat(padding)
            val json = String(Base64.decode(payload, Base64.DEFAULT), Charsets.UTF_8)
            // The claim is found by text match rather than by a JSON parser. The first "jti":"..."
            // pair wins, and its value ends at the next double quote.
            val match = JTI_PATTERN.find(json)
            // No match gives an empty string, which the blank check below rejects.
            val jti = match?.groups?.get(1)?.value.orEmpty()
            if (jti.isBlank()) {
                throw IllegalArgumentException("Missing jti in access token.")
            }
            return jti
        }

        fun sanitizeField(value: String?): String {
            // Null becomes an empty string. Whitespace runs collapse to one space before the
            // 64-character cut.
            val normalized = (value ?: "").trim().replace(WHITESPACE_REGEX, " ")
            return normalized.take(64)
        }

        fun normalizeValue(value: String?): String {
            // Locale.US keeps lowercasing independent of the device locale, so the fingerprint
            // input stays stable.
            return (value ?: "").trim().lowercase(Locale.US).replace(WHITESPACE_REGEX, " ")
        }

        fun sha256Base64(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hash = digest.digest(value.toByteArray(Charsets.UTF_8))
            // A 32-byte digest encodes to 43 URL-safe characters without padding.
            return Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        }
    }
}

/**
 * A binding key as loaded from the Keystore: its alias, its public key as PEM, and the private key
 * handle (which never leaves the Keystore).
 */
data class KeyMaterial(val alias: String, val publicKeyPem: String, val privateKey: PrivateKey)
