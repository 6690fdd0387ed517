/*
 * Owns one voice WebSocket connection and the outgoing JSON protocol on it. connect opens the
 * socket with a SessionSocketListener tagged with the current generation. That listener stores the
 * socket and sets sessionReady when session_ready arrives. The send methods then number every
 * message from one shared sequence while holding lock. A turn runs startAudio, then sendAudio for
 * each chunk, then endAudio. Audio that cannot be sent yet waits in pendingMessages, up to
 * MAX_PENDING_MESSAGES, and is flushed in order before later chunks or end_audio. closeSocket and
 * the listener's close and failure callbacks call reset to clear the per-connection state.
 */
package network

import app.log.Telemetry
import android.util.Base64
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import app.session.VoiceInputSession

/**
 * Cap on buffered audio chunks: with six already queued, bufferMessage rejects the seventh.
 */
private const val MAX_PENDING_MESSAGES = 6

class SpeechSession(
    private val client: OkHttpClient?,
    internal val telemetry: Telemetry,
) {
    private val endpoint = "wss://voice.example/ws"
    /**
     * Guards webSocket, sessionReady, traceId, both sequence counters and pendingMessages; the
     * listener takes it too when it records session_ready.
     */
    internal val lock = Any()

    // Bumped on every close so callbacks from replaced sockets can be recognised as stale.
    private val generationCounter = AtomicLong(0)

    /**
     * Written from OkHttp listener callbacks and read by callers on other threads, hence the
     * volatile fields.
     */
    @Volatile
    internal var webSocket: WebSocket? = null

    @Volatile
    internal var handler: VoiceInputSession? = null

    @Volatile
    internal var sessionReady = false

    @Volatile
    internal var traceId: String? = null

    /**
     * One counter shared by every outgoing message kind; reset returns it to 0, so the first
     * message after a reset carries 1.
     */
    @Volatile
    internal var sequence = 0

    /**
     * Chunk index within a turn; startAudio restarts it at 0, so that turn's first chunk is 1.
     */
    @Volatile
    internal var audioSequence = 0

    /**
     * Set from session_ready and passed to new listeners for logging; reset does not clear it.
     */
    @Volatile
    internal var sessionId: String? = null

    // Audio messages waiting for the socket to become writable again.
    val pendingMessages: ArrayDeque<String> = ArrayDeque()

    /**
     * Opens the socket with the access token and device id as headers. Any earlier socket is closed
     * first, so only this listener's generation is current.
     */
    fun connect(url: String, accessToken: String, deviceId: String) {
        // Throws IllegalStateException when the session was built without a client.
        val client = checkNotNull(client) { "No HTTP client for the voice socket." }
        closeSocket(1000, "reconnect")
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $accessToken")
            .header("X-Device-Id", deviceId)
            .build()
        client.newWebSocket(request, SessionSocketListener(this, generationCounter.get(), sessionId.orEmpty()))
    }

    internal fun closeSocket(
        code: Int,
        reason: String,
    ) {
        // Bumped first, so callbacks already racing in from the old socket fail
        // isCurrentGeneration.
        generationCounter.incrementAndGet()
        val previousWebSocket: WebSocket?
        synchronized(lock) {
            previousWebSocket = webSocket
            // The old socket is captured and the fields are cleared together under the lock; the
            // socket itself is closed after the lock is released.
            reset()
        }
        previousWebSocket?.close(code, reason)
    }

    internal fun reset() = synchronized(lock) {
        webSocket = null
        sessionReady = false
        traceId = null
        sequence = 0
        audioSequence = 0
        pendingMessages.clear()
    }

    /**
     * Not synchronized itself; every caller here invokes it while holding lock.
     */
    internal fun nextSequence(): Int {
        sequence += 1
        return sequence
    }

    fun prepareSession(
        reason: String,
        inputLanguage: String,
        outputLanguage: String,
    ) {
        synchronized(lock) {
            // Without a socket the request is dropped without a log entry.
            if (webSocket == null) return
            val message =
                ServerMessageCodec.json.encodeToString(
                    PrepareSessionMessage.serializer(),
                    PrepareSessionMessage(
                        sequence = nextSequence(),
                        messageId = ServerMessageCodec.newMessageId(),
                        sentAt = ServerMessageCodec.currentTimestamp(),
                        reason = reason,
                        inputLanguage = inputLanguage,
                        outputLanguage = outputLanguage,
                    ),
                )
            // OkHttp's send returns false once the socket is closing or closed, or when the
            // message would overflow its outgoing buffer.
            val sent = webSocket?.send(message) == true
            if (!sent) {
                telemetry.logWarn(
                    "client.ws_prepare_session_send_failed",
                    sessionId = sessionId,
                    traceId = this.traceId,
                    extras =
                        mapOf(
                            "reason" to reason,
                            "input_language" to inputLanguage,
                            "output_language" to outputLanguage,
                        ),
                )
            }
        }
    }

    internal fun startAudio(
        deviceId: String,
        turnId: String,
    ): Boolean =
        synchronized(lock) {
            // A turn can start only after session_ready has been handled on the current socket.
            if (!sessionReady || webSocket == null) {
                telemetry.logWarn(
                    "client.ws_start_audio_rejected",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras =
                        mapOf(
                            "session_ready" to sessionReady,
                            "turn_id" to turnId,
                        ),
                )
                return false
            }
            // A new turn discards chunks still buffered from an earlier turn.
            audioSequence = 0
            pendingMessages.clear()
            val message =
                ServerMessageCodec.json.encodeToString(
                    StartAudioMessage.serializer(),
                    StartAudioMessage(
                        sequence = nextSequence(),
                        messageId = ServerMessageCodec.newMessageId(),
                        sentAt = ServerMessageCodec.currentTimestamp(),
                        deviceId = deviceId,
                        turnId = turnId,
                    ),
                )
            val sent = webSocket?.send(message) == true
            if (!sent) {
                telemetry.logWarn(
                    "client.ws_start_audio_send_failed",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras = mapOf("turn_id" to turnId),
                )
            }
            return sent
        }

    /**
     * The default reason equals the serializer's default, so the JSON omits reason unless the
     * format encodes defaults.
     */
    internal fun cancelTurn(
        turnId: String,
        reason: String = "client_cancelled",
    ): Boolean =
        synchronized(lock) {
            if (!sessionReady || webSocket == null) {
                telemetry.logWarn(
                    "client.ws_cancel_turn_rejected",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras =
                        mapOf(
                            "session_ready" to sessionReady,
                            "turn_id" to turnId,
                            "reason" to reason,
                        ),
                )
                return false
            }
            val message =
                ServerMessageCodec.json.encodeToString(
                    CancelTurnMessage.serializer(),
                    CancelTurnMessage(
                        sequence = nextSequence(),
                        messageId = ServerMessageCodec.newMessageId(),
                        sentAt = ServerMessageCodec.currentTimestamp(),
                        turnId = turnId,
                        reason = reason,
                    ),
                )
            val sent = webSocket?.send(message) == true
            if (!sent) {
                telemetry.logWarn(
                    "client.ws_cancel_turn_send_failed",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras =
                        mapOf(
                            "turn_id" to turnId,
                            "reason" to reason,
                        ),
                )
            }
            return sent
        }

    internal fun sendAudio(bytes: ByteArray): Boolean = synchronized(lock) {
        // Sequence numbers are taken here, even if the chunk is later buffered or dropped.
        // The lock is held from numbering to sending, so no start_audio or end_audio comes between.
        val encoded =
            ServerMessageCodec.json.encodeToString(
                AudioChunkMessage.serializer(),
                AudioChunkMessage(
                    sequence = nextSequence(),
                    messageId = ServerMessageCodec.newMessageId(),
                    sentAt = ServerMessageCodec.currentTimestamp(),
                    chunkIndex = ++audioSequence,
                    sizeBytes = bytes.size,
                    data = Base64.encodeToString(bytes, Base64.NO_WRAP),
                ),
            )
        // Before session_ready, chunks are only buffered; the seventh chunk at that point returns
        // false and is lost, though its sequence number was consumed.
        if (!sessionReady || webSocket == null) {
            return bufferMessage(encoded)
        }
        if (pendingMessages.isEmpty()) {
            if (webSocket?.send(encoded) == true) {
                return true
            }
        } else if (flushPending() && webSocket?.send(encoded) == true) {
            return true
        }
        // Returns true when the chunk was queued rather than sent, and false only when the buffer
        // is full.
        return bufferMessage(encoded)
    }

    internal fun endAudio(turnId: String): Boolean =
        synchronized(lock) {
            if (!sessionReady || webSocket == null) {
                telemetry.logWarn(
                    "client.ws_end_audio_rejected",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras =
                        mapOf(
                            "session_ready" to sessionReady,
                            "turn_id" to turnId,
                        ),
                )
                return false
            }
            // end_audio goes out only after every buffered chunk has been sent; when the flush
            // blocks, the chunks stay queued and the turn is not ended.
            if (!flushPending()) {
                telemetry.logWarn(
                    "client.ws_end_audio_flush_failed",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras = mapOf("turn_id" to turnId),
                )
                return false
            }
            val sent =
                webSocket?.send(
                    ServerMessageCodec.json.encodeToString(
                        EndAudioMessage.serializer(),
                        EndAudioMessage(
                            sequence = nextSequence(),
                            messageId = ServerMessageCodec.newMessageId(),
                            sentAt = ServerMessageCodec.currentTimestamp(),
                            turnId = turnId,
                        ),
                    ),
                ) == true
            if (!sent) {
                telemetry.logWarn(
                    "client.ws_end_audio_send_failed",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras = mapOf("turn_id" to turnId),
                )
            }
            return sent
        }

    /**
     * Caller must hold lock. A chunk that fails to send goes back to the front: with queue [c3,
     * c4], if c3 sends and c4 fails, the queue becomes [c4] and the result is false.
     */
    internal fun flushPending(): Boolean {
        while (pendingMessages.isNotEmpty()) {
            val message = pendingMessages.removeFirst()
            if (webSocket?.send(message) != true) {
                pendingMessages.addFirst(message)
                telemetry.logWarn(
                    "client.ws_audio_flush_blocked",
                    sessionId = sessionId,
                    traceId = traceId,
                    extras = mapOf("pending_messages" to pendingMessages.size),
                )
                return false
            }
        }
        return true
    }

    /**
     * True only for the listener created after the most recent closeSocket.
     */
    internal fun isCurrentGeneration(generation: Long): Boolean = generationCounter.get() == generation

    /**
     * When full, the message is dropped rather than replacing an older one.
     */
    private fun bufferMessage(message: String): Boolean {
        if (pendingMessages.size >= MAX_PENDING_MESSAGES) {
            telemetry.logWarn(
                "client.ws_audio_buffer_overflow",
                sessionId = sessionId,
                traceId = traceId,
                extras = mapOf("max_messages" to MAX_PENDING_MESSAGES),
            )
            return false
        }
        pendingMessages.addLast(message)
        return true
    }
}
