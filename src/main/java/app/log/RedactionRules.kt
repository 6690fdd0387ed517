/*
 * Lists the extras keys whose values are withheld: exact names in keys, and regexes in patterns.
 * Two patterns match key or pem only as a whole underscore-separated word, so "api_key" matches
 * and "keyboard" does not.
 */
package app.log

/** Extras keys (normalized to snake_case) whose values Telemetry never writes out. */
object RedactionRules {
  val keys: Set<String> = setOf(
    "authorization", "password", "email", "captcha_answer", "nonce", "jti",
    "fingerprint_hash", "public_key_pem", "device_binding", "cookie", "set_cookie"
  )

  val patterns: List<Regex> = listOf(
    Regex("token"),
    Regex("secret"),
    Regex("passw"),
    Regex("signature"),
    Regex("(^|_)key(_|$)"),
    Regex("email"),
    Regex("credential"),
    Regex("(^|_)pem(_|$)")
  )
}
