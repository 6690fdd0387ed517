/*
 * Runs one of many small bodies on a single argument, chosen by the constructor's kind, so one
 * class can serve many call sites as a function value. The bodies fall into groups: setting
 * JsonBuilder flags, working on a LanguageCatalogItem, decoding response text through the shared
 * ApiJson.json, formatting a byte as hex, tidying a text line, and passing descriptor builders or
 * map entries to library helpers. Kind is fixed at construction, so every call on one instance
 * runs the same body.
 */
package app.crash

import language.LanguageCatalogItem
import network.AndroidLatestReleaseResponse
import app.network.ApiJson
import network.BufferedTurnResponse
import network.CaptchaChallengeResponse
import network.ClientConfigResponse
import network.DeviceChallengeResponse
import network.LoginResponse
import network.RefreshResponse
import network.RegisterResponse
import network.RequestProofChallengeResponse
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.descriptors.SerialDescriptorsKt
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElementSerializer
import kotlinx.serialization.json.JsonObject
import xyz.bridevel.ime.settings.SettingsActivity
import java.util.Locale

/**
 * Shared one-argument function; [kind] selects which body runs.
 */
class JsonSetupFunction(
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Every branch casts o with as, so a null or wrongly typed argument throws instead of
     * returning, and callers must pair each kind with the argument type its branch expects.
     */
    override fun invoke(o: Any?): Any? {
        when (kind) {
            0 -> {
                val b = o as JsonBuilder
                // Skipping unknown keys lets responses carry extra fields. With explicitNulls off,
                // null properties are left out when encoding and missing nullable ones decode as
                // null. encodeDefaults writes properties even when they hold default values, and
                // kind 15 applies the same three settings.
                b.ignoreUnknownKeys = true
                b.explicitNulls = false
                b.encodeDefaults = true
                return kotlin.Unit
            }
            1 -> {
                val c = o as LanguageCatalogItem
                // The result is 0 or 1, depending on how u1.t_2.K0 judges the code against "auto".
                return if (u1.t_2.K0(c.code, "auto")) 0 else 1
            }
            2 -> {
                val c = o as LanguageCatalogItem
                // Locale.US keeps lowercasing the same on every device locale, avoiding for
                // example the dotless i that Turkish rules produce.
                return c.displayNameEn.lowercase(Locale.US)
            }
            3 -> {
                val b = o as JsonBuilder
                b.ignoreUnknownKeys = true
                return kotlin.Unit
            }
            4 -> {
                val json = o as String
                // Kinds 4 through 14, except 8, decode text into a fixed response type using the
                // shared ApiJson.json settings. Malformed or mismatched JSON makes
                // decodeFromString throw, and the exception reaches the caller.
                return ApiJson.json.decodeFromString(LoginResponse.Companion.serializer(), json)
            }
            5 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(RegisterResponse.Companion.serializer(), json)
            }
            6 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(RefreshResponse.Companion.serializer(), json)
            }
            7 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(CaptchaChallengeResponse.Companion.serializer(), json)
            }
            8 -> {
                o as String
                return kotlin.Unit
            }
            9 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(DeviceChallengeResponse.Companion.serializer(), json)
            }
            10 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(RequestProofChallengeResponse.Companion.serializer(), json)
            }
            11 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(BufferedTurnResponse.Companion.serializer(), json)
            }
            12 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(AndroidLatestReleaseResponse.Companion.serializer(), json)
            }
            13 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(ClientConfigResponse.Companion.serializer(), json)
            }
            14 -> {
                val json = o as String
                return ApiJson.json.decodeFromString(ClientCrashUploadResponse.Companion.serializer(), json)
            }
            15 -> {
                val b = o as JsonBuilder
                b.ignoreUnknownKeys = true
                b.explicitNulls = false
                b.encodeDefaults = true
                return kotlin.Unit
            }
            16 -> {
                val b = o as Byte
                // The formatter treats a negative Byte as unsigned for hex, so -1 gives "FF" and
                // 10 gives "0A", while kind 21 yields lowercase "ff" and "0a".
                return String.format("%02X", b)
            }
            17 -> {
                val line = o as String
                return SettingsActivity.bulletLine(line)
            }
            18 -> {
                val b = o as JsonBuilder
                b.ignoreUnknownKeys = true
                return kotlin.Unit
            }
            19 -> {
                val line = o as String
                // Lines that u1.l_2.Z0 accepts are replaced by "unknown", and all other lines come
                // back unchanged.
                return if (u1.l_2.Z0(line)) {
                    "unknown"
                } else {
                    line
                }
            }
            20 -> {
                val b = o as JsonBuilder
                b.ignoreUnknownKeys = true
                return kotlin.Unit
            }
            21 -> {
                val b = o as Byte
                return String.format("%02x", b)
            }
            22 -> {
                val b = o as ClassSerialDescriptorBuilder
                return SerialDescriptorsKt.a(b)
            }
            23 -> {
                val b = o as ClassSerialDescriptorBuilder
                return SerialDescriptorsKt.b(b)
            }
            24 -> {
                val b = o as ClassSerialDescriptorBuilder
                return JsonElementSerializer.a(b)
            }
            else -> {
                // Any kind outside 0 to 24, negatives included, lands here and must be given a map
                // entry.
                val e = o as Map.Entry<*, *>
                return JsonObject.f(e)
            }
        }
    }
}
