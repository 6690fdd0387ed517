package network

import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Bridges [WebSocket] callbacks onto the shared [SpeechSession] state machine.
 * Callbacks from a socket of an older generation are ignored.
 */
private class SessionSocketListener(private val session: SpeechSession, private val generation: Long, private val sessionId: String) {
    fun onOpen(webSocket: WebSocket, response: Response?) {
        // A socket opened for an older generation is cancelled here, because nothing else keeps a
        // reference to it.
        if (!session.isCurrentGeneration(generation)) {
            webSocket.cancel()
            return
        }
        session.webSocket = webSocket
        session.telemetry.trackOpen(event = "client.ws_open", sessionId = sessionId)
        // The handler's work is launched in handler.scope rather than run inside this socket
        // callback.
        session.handler?.let { handler ->
            handler.scope.launch { handler.onWebSocketOpen() }
        }
    }

    fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!session.isCurrentGeneration(generation)) {
            return
        }
        // Read before reset(), which clears traceId.
        val traceId0 = session.traceId
        session.telemetry.trackEvent(
            "client.ws_closed",
            requestId = sessionId,
            traceId = traceId0,
            fields = mapOf(
                "code" to code,
                "reason" to reason.ifBlank { "empty" },
            ),
        )
        // State is cleared before the handler is told, so it sees no socket and sessionReady
        // false.
        session.reset()
        session.handler?.let { handler ->
            handler.scope.launch { handler.onWebSocketClosed(code, reason) }
        }
    }

    fun onFailure(webSocket: WebSocket, t: Exception, response: Response?) {
        if (!session.isCurrentGeneration(generation)) {
            return
        }
        session.telemetry.trackFailure(
            event = "client.ws_error",
            requestId = sessionId,
            traceId = session.traceId,
            exception = t,
            fields = mapOf("status_code" to response?.code),
        )
        session.reset()
        session.handler?.let { handler ->
            handler.scope.launch { handler.onWebSocketFailure(t.message ?: "WebSocket failure", response?.code) }
        }
    }
}
