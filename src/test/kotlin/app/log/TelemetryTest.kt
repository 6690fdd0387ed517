/*
 * Checks the client log file that Telemetry writes under filesDir: how a single line is formatted
 * and scrubbed, and that a full file is rotated before the next line is written.
 */
package app.log

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val logFile = File(app.filesDir, "logs/nkb-client.log")

    @Test
    fun logInfoRedactsSensitiveKeysAndValues() {
        // The blank session id and the null extra are dropped. Sensitive keys are redacted, while
        // counts, flags and versions with similar words are kept. A Bearer value keeps only its
        // scheme. PEM and three-segment dotted values get their own markers.
        Telemetry(app).logInfo(
            "client.login", deviceId = "android-1", sessionId = " ",
            extras = mapOf(
                "Auth-Token" to "abc", "email" to "a@b.c", "public_config_key" to "k", "input_token_count" to 12,
                "proof_signature_present" to true, "device_key_alias_version" to 2, "header" to "Bearer xyz",
                "body" to "-----BEGIN KEY-----", "raw" to "aaaaaaaa.bbbbbbbb.cccccccc", "missing" to null,
                "note" to "a\n  b" + "x".repeat(200),
            ),
        )
        // After event and device_id the keys come in sorted order. The note's newline and spaces
        // collapse to one space, and the value is cut to 120 characters ("a b" plus 117 x's).
        // Everything up to the level and tag is dropped before comparing.
        assertEquals(
            "event=client.login device_id=android-1 Auth-Token=[REDACTED] body=[REDACTED_PEM] device_key_alias_version=2 " +
                "email=[REDACTED] header=Bearer [REDACTED] input_token_count=12 note=a b" + "x".repeat(117) +
                " proof_signature_present=true public_config_key=[REDACTED] raw=[REDACTED_JWT]",
            logFile.readLines().last().substringAfter(" I/NkbIme "),
        )
    }

    @Test
    fun rotatesTheLogAtOneMebibyte() {
        logFile.parentFile!!.mkdirs()
        // A file of exactly 1,048,576 bytes already triggers rotation: the old content moves whole
        // to .1, and the live file restarts with the new line.
        logFile.writeText("x".repeat(1024 * 1024))
        Telemetry(app).logWarn("client.rotate")
        assertEquals(1024 * 1024L, File(logFile.parentFile, "nkb-client.log.1").length())
        assertEquals(1, logFile.readLines().size)
    }
}
