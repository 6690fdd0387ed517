package network

import app.session.handleSessionEvent
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Bridges [WebSocket] callbacks onto the shared [SpeechSession] state machine.
 * Callbacks from a socket of an older generation are ignored.
 */
internal class SessionSocketListener(private val session: SpeechSession, private val generation: Long, private val sessionId: String) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // A socket opened for an older generation is cancelled here, because nothing else keeps a
        // reference to it.
        if (!session.isCurrentGeneration(generation)) {
            webSocket.cancel()
            return
        }
        session.webSocket = webSocket
        session.telemetry.logInfo("client.ws_open", sessionId = sessionId)
        // The handler's work is launched in handler.scope rather than run inside this socket
        // callback.
        session.handler?.let { handler ->
            handler.scope.launch { handler.onWebSocketOpen() }
        }
    }

    /**
     * Each text frame is decoded and handed to the session in its scope. session_ready marks the
     * socket ready first, so the session can send audio as soon as it handles that event.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        if (!session.isCurrentGeneration(generation)) {
            return
        }
        val message = runCatching { ServerMessageCodec.parseServerMessage(text) }.getOrElse { error ->
            session.telemetry.logError("client.ws_message_invalid", error, sessionId = sessionId, traceId = session.traceId)
            return
        }
        if (message is SessionReadyMessage) {
            synchronized(session.lock) {
                session.sessionReady = true
                session.sessionId = message.sessionId
                session.traceId = message.traceId
            }
        }
        session.handler?.let { handler ->
            handler.scope.launch { handler.handleSessionEvent(message) }
        }
    }

    // A close from the server is answered, so that onClosed follows.
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(code, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!session.isCurrentGeneration(generation)) {
            return
        }
        // Read before reset(), which clears traceId.
        val closedTraceId = session.traceId
        session.telemetry.logInfo(
            "client.ws_closed",
            sessionId = sessionId,
            traceId = closedTraceId,
            extras = mapOf(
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

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        if (!session.isCurrentGeneration(generation)) {
            return
        }
        session.telemetry.logError(
            event = "client.ws_error",
            throwable = t,
            sessionId = sessionId,
            traceId = session.traceId,
            extras = mapOf("status_code" to response?.code),
        )
        session.reset()
        session.handler?.let { handler ->
            handler.scope.launch { handler.onWebSocketFailure(t.message ?: "WebSocket failure", response?.code) }
        }
    }
}
