/*
 * Formats events as space-separated key=value lines and writes each one both to logcat and to a
 * log file in the app's files directory. Each level method builds its text with buildMessage,
 * sends it to the matching Log call, then appends it through writeLogFile with a one-letter level.
 * Extras values are masked by key name or value shape and clipped before they are joined. All
 * instances share one lock for file rotation and appends.
 */
package app.log

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant

class Telemetry(context: Context) {
  /**
   * Keeps the application context, not the caller's, so a long-lived instance does not hold a
   * shorter-lived context.
   */
  private val context = context.applicationContext
  private val tag = "NkbIme"

  fun logInfo(
    event: String,
    deviceId: String? = null,
    sessionId: String? = null,
    traceId: String? = null,
    extras: Map<String, Any?> = emptyMap()
  ) {
    val message = buildMessage(event, deviceId, sessionId, traceId, extras)
    Log.i(tag, message)
    writeLogFile("I", message, null)
  }

  fun logWarn(
    event: String,
    deviceId: String? = null,
    sessionId: String? = null,
    traceId: String? = null,
    extras: Map<String, Any?> = emptyMap()
  ) {
    val message = buildMessage(event, deviceId, sessionId, traceId, extras)
    Log.w(tag, message)
    writeLogFile("W", message, null)
  }

  fun logError(
    event: String,
    throwable: Throwable?,
    deviceId: String? = null,
    sessionId: String? = null,
    traceId: String? = null,
    extras: Map<String, Any?> = emptyMap()
  ) {
    val message = buildMessage(event, deviceId, sessionId, traceId, extras)
    // With a throwable, its stack trace goes to logcat and is written to the file after the
    // message line.
    if (throwable == null) {
      Log.e(tag, message)
      writeLogFile("E", message, null)
    } else {
      Log.e(tag, message, throwable)
      writeLogFile("E", message, throwable)
    }
  }

  companion object {
    private val LOCK = Any()

    private fun buildMessage(
      event: String,
      deviceId: String?,
      sessionId: String?,
      traceId: String?,
      extras: Map<String, Any?>
    ): String {
      // The event always comes first; id fields are left out when null or blank.
      val fields = mutableListOf("event=$event")
      deviceId?.takeIf { it.isNotBlank() }?.let { fields.add("device_id=$it") }
      sessionId?.takeIf { it.isNotBlank() }?.let { fields.add("session_id=$it") }
      traceId?.takeIf { it.isNotBlank() }?.let { fields.add("trace_id=$it") }

      // Sorting by key keeps field order stable between calls; null values are dropped with their
      // key.
      extras.entries.sortedBy { it.key }.forEach { (key, rawValue) ->
        val value = rawValue ?: return@forEach
        val text = value.toString()
        // For example, " Auth-Token " becomes "auth_token"; this form is used only for matching,
        // and the raw key is still printed.
        val normalizedKey = key.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
        // Sensitive keys are masked; count/presence/version style keys are exempt from pattern matching.
        val shouldRedact =
          normalizedKey.isNotBlank() &&
            (run {
                // An exact key match masks the value even when the key ends with one of the exempt
                // suffixes below.
                RedactionRules.keys.contains(normalizedKey)
              } || (!normalizedKey.endsWith("_token_count") &&
                !normalizedKey.endsWith("_token_counts") &&
                !normalizedKey.endsWith("_signature_present") &&
                !normalizedKey.endsWith("_key_alias_version") &&
                RedactionRules.patterns.any { it.containsMatchIn(normalizedKey) }))

        val sanitized =
          when {
            // Value-shape checks run only for keys that are not already redacted.
            shouldRedact -> "[REDACTED]"
            text.startsWith("Bearer ", ignoreCase = true) -> "Bearer [REDACTED]"
            text.contains("-----BEGIN") -> "[REDACTED_PEM]"
            Regex("^[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}$").matches(text) ->
              "[REDACTED_JWT]"
            else -> text
          }

        // Collapsing whitespace keeps each entry on one line, and clipping to 120 happens after
        // masking.
        val clipped = sanitized.replace(Regex("\\s+"), " ").take(120)
        fields.add("$key=$clipped")
      }

      return fields.joinToString(" ")
    }
  }

  private fun writeLogFile(level: String, message: String, throwable: Throwable?) {
    // Any file error is swallowed, so a failed write never reaches the caller.
    runCatching {
        synchronized(LOCK) {
          val logDir = File(context.filesDir, "logs").apply { mkdirs() }
          val logFile = File(logDir, "nkb-client.log")
          // Keep a single backup once the log reaches 1 MiB.
          if (logFile.exists() && logFile.length() >= 1024 * 1024) {
            val rotated = File(logFile.parentFile, "nkb-client.log.1")
            if (rotated.exists()) rotated.delete()
            logFile.renameTo(rotated)
          }
          // Instant.now() prints an ISO-8601 UTC timestamp at the start of each line.
          logFile.appendText("${Instant.now()} $level/$tag $message\n")
          throwable?.let {
            val stack = Log.getStackTraceString(it).trimEnd()
            logFile.appendText("$stack\n")
          }
        }
      }
  }
}
