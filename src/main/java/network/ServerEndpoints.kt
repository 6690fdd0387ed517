/*
 * Resolves the HTTP API base and voice WebSocket addresses, reading the system properties afresh
 * on every access rather than once.
 */
package network

/**
 * The server addresses. The JVM system properties nkb.api.base_url and nkb.voice.ws_url, where
 * set, replace the defaults (runs and tests point them at a local stand-in server).
 */
object ServerEndpoints {
    const val DEFAULT_API_BASE_URL = "https://api.example"
    const val DEFAULT_VOICE_WS_URL = "wss://voice.example/ws"

    /**
     * A property that is blank or only whitespace counts as unset.
     */
    val apiBaseUrl: String
        get() = System.getProperty("nkb.api.base_url")?.takeIf { it.isNotBlank() } ?: DEFAULT_API_BASE_URL

    val voiceWsUrl: String
        get() = System.getProperty("nkb.voice.ws_url")?.takeIf { it.isNotBlank() } ?: DEFAULT_VOICE_WS_URL
}
