/*
 * Runs the keyboard's voice-input flow. A mic press creates a BufferedAudioTurn, and chunks from
 * AudioCapture are buffered in memory and in the pending-turn files. The turn is streamed over the
 * speech socket when that socket is ready, or sent whole over HTTP when it is not. Many flags
 * track where a turn stands, and each state change ends with publishState, which rebuilds the
 * ImeUiState snapshot and arms or cancels the idle disconnect. Timers are jobs on scope whose
 * bodies call back into this class, so each callback checks the turn id or the flags before
 * acting.
 */
package app.session

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.audio.AudioCapture
import app.integrity.AppIntegrityChecker
import app.integrity.IntegrityReport
import app.log.Telemetry
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PendingTurnStore
import app.storage.PreferencesStore
import app.storage.StoredAuthSession
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import language.LanguageResolver
import network.ApiException
import network.BufferedTurnResponse
import network.ClearPreviewMessage
import network.NetworkMonitor
import network.NetworkSnapshot
import network.NkbApiClient
import network.RequestProofHeaders
import network.RequestProofPolicy
import network.ServerEndpoints
import network.ServerMessageCodec
import network.SpeechSession

/**
 * The keyboard's voice coordinator. It owns the socket, the current turn and the UI state that
 * NkbImeService renders; every member runs on [scope]'s main thread. The coroutine bodies it
 * launches live in the other files of this package.
 */
class VoiceInputSession(
    val context: Context,
    @JvmField val authStore: AuthSessionStore,
    val deviceBinder: DeviceBinder,
    val uploadClient: NkbApiClient,
    val networkMonitor: NetworkMonitor,
    @JvmField val speechSession: SpeechSession,
    val capture: AudioCapture,
    val pendingTurnStore: PendingTurnStore,
    val preferencesStore: PreferencesStore,
    val languageResolver: LanguageResolver,
    val integrityChecker: AppIntegrityChecker,
    @JvmField val telemetry: Telemetry,
) {
    /**
     * Main.immediate runs a launch at once when the caller is already on the main thread.
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    var started = false
    var imeVisible = false
    /**
     * Each job field holds at most one task of its kind: code cancels the old job before storing a
     * new one, or checks isActive first.
     */
    var networkJob: Job? = null
    var socketJob: Job? = null
    var uploadJob: Job? = null
    @JvmField var readyTimeoutJob: Job? = null
    var retryJob: Job? = null
    var cancelJob: Job? = null
    @JvmField var pendingTurnJob: Job? = null
    @JvmField var idleDisconnectJob: Job? = null

    /**
     * previewState, phaseMessage and errorCode are what the UI shows as phase, helper text and
     * last error. showError sets all three together.
     */
    @JvmField var previewState = PreviewState.IDLE
    @JvmField var phaseMessage = ""
    @JvmField var errorCode: String? = null
    @JvmField var connectionState = ConnectionState.IDLE
    var captureState = CaptureState.IDLE
    var previewText = ""
    @JvmField var liveTranscription = ""
    /**
     * The last non-blank input transcription. An HTTP result without one leaves the earlier value
     * in place.
     */
    var lastTranscription = ""
    /**
     * True hides the preview on screen (isPreviewDisplaySuppressed) while previewText is kept.
     */
    var previewHidden = false
    var previewCommitted = false
    // The session id that already holds previewText (set by tool_call and sync_preview).
    var previewSessionId: String? = null
    /**
     * Set by expirePendingTurn and cleared by attachTurn when a new turn begins.
     */
    var pendingTurnExpired = false

    @JvmField var currentAudioTurn: BufferedAudioTurn? = null
    // The turn id the server's turn events must carry.
    @JvmField var expectedTurnId: String? = null
    @JvmField var sessionId: String? = null
    @JvmField var sessionTraceId: String? = null
    /**
     * Read once at construction and used in every log line, socket connect and request signature.
     */
    @JvmField val deviceId: String = authStore.getOrCreateDeviceId()
    // An interrupted turn waits for the next session_ready to be replayed.
    var hasActiveTurn = false
    var retryInFlight = false
    var autoRetryArmed = false
    var captureStopRequested = false
    var uploadStarted = false
    var audioEndSent = false
    var firstChunkSent = false
    // A POST /v1/turns upload is pending or in flight.
    var bufferedHttpSubmitted = false
    /**
     * Non-null while a turn cancel is outstanding. It blocks prewarm, the buffered flush and the
     * preconnect session start.
     */
    var cancellingTurnId: String? = null
    var cancelTurnReuseEnabled = false

    var socketConnected = false
    var connecting = false
    /**
     * Grows by one on each close that is not a session conflict, and sets the default reconnect
     * delay in closeSocketWithReason.
     */
    var reconnectAttempts = 0
    // 409 conflicts since the last login.
    @JvmField var sessionConflictCount = 0
    var transportMode = "live_stream"
    var idleKeepaliveMs = 12_000L
    var postTurnPrewarmEnabled = false
    /**
     * The reason of the last startSession that got past its guards, returned by
     * resolvePrewarmTrigger.
     */
    private var restoreReason: String? = null
    /**
     * handleMicPress does nothing while this is null.
     */
    var micPressHandler: ((Boolean, String) -> Unit)? = null

    /**
     * Both are sampled at construction. refreshConnectivity, the network collector and
     * evaluateIntegrity replace them later.
     */
    var networkStatus: NetworkSnapshot = networkMonitor.currentNetworkStatus()
    var integrity: IntegrityReport = integrityChecker.check()
    @JvmField var authSession: StoredAuthSession? = null
    // Input and output language codes.
    @JvmField var currentInputLanguage = "auto"
    @JvmField var currentOutputLanguage = "auto"
    /**
     * fetchProofHeaders throws UninitializedPropertyAccessException if it is called before this is
     * assigned.
     */
    lateinit var proofChallengeState: RequestProofPolicy

    /**
     * This is declared after every field that buildUiState reads. Property initializers run in
     * declaration order, and an earlier placement would read those fields before they are set.
     */
    private val uiState = MutableStateFlow(buildUiState())
    val uiStateFlow: StateFlow<ImeUiState> = uiState.asStateFlow()

    /**
     * Recomputed in full on every call, including the microphone permission and an exists() check
     * on the pending-turn metadata file. The UI's hasActiveTurn means a turn in memory or a server
     * turn id awaited, not the field of the same name.
     */
    fun buildUiState() = ImeUiState(
        phase = previewState,
        networkQuality = networkStatus.quality,
        networkLabel = networkStatus.label,
        inputLanguageCode = currentInputLanguage,
        outputLanguageCode = currentOutputLanguage,
        isLoggedIn = authSession != null,
        isIntegrityBlocked = !integrity.ok,
        hasMicPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED,
        isWsConnecting = connecting,
        isWsReady = isSocketReady(),
        previewText = previewText,
        liveTranscriptionText = liveTranscription,
        isPreviewDisplaySuppressed = previewHidden,
        previewOwnedByCurrentSession = !hasStalePreview(),
        allowRecordingWhileConnecting = true,
        recordingState = captureState,
        socketState = connectionState,
        hasPendingTurn = hasPendingTurn(),
        hasActiveTurn = currentAudioTurn != null || expectedTurnId != null,
        pendingTurnExpired = pendingTurnExpired,
        helperText = phaseMessage,
        lastError = errorCode,
        deviceId = deviceId,
        sessionId = sessionId,
        traceId = sessionTraceId,
        lastInputTranscription = lastTranscription,
    )

    /**
     * Emits the current fields as one ImeUiState. An idle open socket is closed after
     * idleKeepaliveMs; any activity cancels that timer.
     */
    fun publishState() {
        // An open socket with nothing in flight counts as idle. A timer that is already running is
        // left alone, so repeated idle publishes do not restart its countdown. IdleDisconnect
        // receives the phase name from the moment it is armed.
        if (socketConnected && canPrewarm()) {
            if (idleDisconnectJob?.isActive != true) {
                idleDisconnectJob = scope.launch(block = IdleDisconnect(this, previewState.name))
            }
        } else {
            cancelIdleDisconnect()
        }
        uiState.value = buildUiState()
    }

    /**
     * The order decides the result: signed out wins over offline, offline wins over a ready
     * socket, and a pending reconnect timer counts as connecting.
     */
    fun computeSocketState(): PreviewState = when {
        authSession == null -> PreviewState.IDLE
        networkStatus.quality == NetworkQuality.OFFLINE -> PreviewState.OFFLINE
        isSocketReady() -> PreviewState.READY
        connecting || retryJob?.isActive == true -> PreviewState.CONNECTING
        else -> PreviewState.IDLE
    }

    /**
     * The IDLE text differs for signed-out and signed-in users. CONNECTING, and any state
     * computeSocketState cannot return, get the connecting text.
     */
    fun buildStatusMessage(): String = when (computeSocketState()) {
        PreviewState.IDLE -> if (authSession == null) "请先在设置页登录" else "按住说话，松开后发送。"
        PreviewState.OFFLINE -> "无网不可用"
        PreviewState.READY -> readyMessage()
        else -> "正在连接语音服务…"
    }

    fun readyMessage() = "已连接，可直接按住说话。"

    /**
     * When code is null, errorCode falls back to the message itself.
     */
    fun showError(message: String, code: String?) {
        previewState = PreviewState.ERROR
        phaseMessage = message
        errorCode = code ?: message
        publishState()
    }

    /**
     * audio_end_sent and recording_state come from the session, not from the turn passed in.
     */
    fun buildTelemetryMap(turn: BufferedAudioTurn?): Map<String, Any?> =
        if (turn == null) {
            emptyMap()
        } else {
            mapOf(
                "turn_id" to turn.turnId,
                "buffered_bytes" to turn.totalBytes,
                "upstream_started" to turn.upstreamStarted,
                "recording_ended" to turn.recordingEnded,
                "audio_end_sent" to audioEndSent,
                "recording_state" to captureState.name,
            )
        }

    fun logEvent(name: String) = telemetry.logInfo(name, deviceId, sessionId, sessionTraceId, buildTelemetryMap(currentAudioTurn))

    fun logStage(stage: String) =
        telemetry.logInfo("client.stage", deviceId, sessionId, sessionTraceId, mapOf("stage" to stage, "phase" to previewState.name))

    fun logTurnRequest(event: String, turnId: String?) =
        telemetry.logWarn(event, deviceId, sessionId, sessionTraceId, mapOf("expected_turn_id" to expectedTurnId, "incoming_turn_id" to turnId))

    fun hasVisiblePreview() = previewText.isNotBlank() && !previewHidden

    // A preview that the current server session does not hold.
    fun hasStalePreview() = previewText.isNotBlank() && (previewSessionId == null || previewSessionId != sessionId)

    // The preview stays on screen but belongs to no server session until a session_ready syncs it.
    fun setPreviewOwnedLocally(hidden: Boolean) {
        // false leaves previewSessionId unchanged.
        if (hidden) previewSessionId = null
    }

    /**
     * Drops the preview and the texts. With connected, the server session drops its preview too.
     */
    fun resetSession(connected: Boolean) {
        if (connected) {
            // The ready check, the sequence number and the send all happen under
            // speechSession.lock, so other code holding that lock cannot interleave with them.
            synchronized(speechSession.lock) {
                if (speechSession.sessionReady) {
                    val message = ClearPreviewMessage(ServerMessageCodec.newMessageId(), speechSession.nextSequence(), ServerMessageCodec.currentTimestamp())
                    speechSession.webSocket?.send(ServerMessageCodec.json.encodeToString(ClearPreviewMessage.serializer(), message))
                }
            }
        }
        // The local texts are cleared whether or not the clear message went out.
        previewText = ""
        liveTranscription = ""
        lastTranscription = ""
        previewHidden = false
        previewSessionId = null
        errorCode = null
    }

    /**
     * With a turn in memory, its own finalResultReceived decides. Without one, an awaited server
     * turn id counts as finalized.
     */
    val turnFinalized: Boolean
        get() = currentAudioTurn?.finalResultReceived ?: (expectedTurnId != null)

    fun isSocketReady() = socketConnected && speechSession.sessionReady

    /**
     * This builds a full UI snapshot just to read canStartCapture.
     */
    fun canCapture() = buildUiState().canStartCapture

    fun hasPendingTurn() = pendingTurnStore.metadataFile.exists()

    fun isTurnIdMatching(turnId: String?) = turnId != null && turnId == expectedTurnId

    // Only a turn the server has received can be cancelled there.
    fun cancelableTurnId(): String? = expectedTurnId?.takeIf { currentAudioTurn?.upstreamStarted != false }

    /**
     * A turn that is still recording is never cancelable here.
     */
    fun hasCancelableTurn() = captureState != CaptureState.CAPTURING && (expectedTurnId != null || currentAudioTurn != null)

    fun canPrewarm() = captureState == CaptureState.IDLE && currentAudioTurn == null && expectedTurnId == null &&
        cancellingTurnId == null && !bufferedHttpSubmitted

    fun clearCancelPending() {
        cancellingTurnId = null
    }

    /**
     * TurnCancelTimeout is invoked directly, so the caller suspends until it returns and nothing
     * new is launched.
     */
    suspend fun awaitTurnCancelled(turnId: String) = TurnCancelTimeout(this, turnId)(scope)

    suspend fun handleMicPress(pressed: Boolean, source: String) {
        micPressHandler?.invoke(pressed, source)
    }

    /**
     * This resets the per-turn flags and drops any pending-expiry timer for the previous turn. A
     * turn that is already streaming is marked as started at once.
     */
    fun attachTurn(turn: BufferedAudioTurn?) {
        currentAudioTurn = turn
        pendingTurnJob?.cancel()
        pendingTurnExpired = false
        bufferedHttpSubmitted = false
        hasActiveTurn = false
        retryInFlight = false
        if (turn != null && turn.upstreamStarted) markUploadStarted(turn, "live_stream", "mic_press")
    }

    /**
     * Called on the recorder's thread; the chunk is handled on the main thread in read order. It is
     * kept for the whole turn, written to the pending-turn file and streamed once the turn is live.
     */
    fun onAudioChunk(chunk: ByteArray) {
        scope.launch {
            // A chunk that arrives after the turn was cleared or its recording ended is dropped.
            val turn = currentAudioTurn ?: return@launch
            if (turn.recordingEnded) return@launch
            turn.chunks.add(chunk)
            turn.totalBytes += chunk.size
            // A failed write to the pending-turn file is ignored, because the chunk is already in
            // turn.chunks.
            runCatching { pendingTurnStore.appendAudio(chunk) }
            if (turn.upstreamStarted) {
                // A failed send switches the turn to whole-turn delivery. The chunk is already
                // buffered, so it goes out later with the rest.
                if (speechSession.sendAudio(chunk)) firstChunkSent = true else degradeStream(turn)
            }
        }
    }

    // The live stream broke mid-turn: the turn is sent whole once a socket is ready again.
    private fun degradeStream(turn: BufferedAudioTurn) {
        // The early return means repeated failed sends arm only one timeout and launch only one
        // StreamDegradedCoroutine.
        if (!turn.upstreamStarted) return
        turn.upstreamStarted = false
        // A socket must be ready within 10 s. Otherwise, once recording ends, the turn goes over
        // HTTP.
        turn.readyDeadlineAtMillis = System.currentTimeMillis() + 10_000L
        armReadyTimeout(turn)
        scope.launch(block = StreamDegradedCoroutine(this, null) as suspend CoroutineScope.() -> Unit)
    }

    private fun armReadyTimeout(turn: BufferedAudioTurn) {
        val deadline = turn.readyDeadlineAtMillis ?: return
        readyTimeoutJob?.cancel()
        // The remaining time is floored at 0, so a deadline that has already passed fires at once.
        readyTimeoutJob = scope.launch(block = UploadStartTimeout(maxOf(0L, deadline - System.currentTimeMillis()), this, turn))
    }

    /**
     * Ends the capture once the recorder has handed over its last chunk: a live turn gets end_audio;
     * a local one goes over HTTP when it was meant to or its ready deadline has passed, and
     * otherwise waits for session_ready.
     */
    fun stopMicPress() {
        // The job is captured before stop clears captureJob, so the join below still waits for the
        // read loop to end.
        val job = capture.captureJob
        capture.stop()
        captureStopRequested = true
        scope.launch {
            job?.join()
            val turn = currentAudioTurn
            // A second stop, or a turn that has already left CAPTURING, does nothing.
            if (turn == null || captureState != CaptureState.CAPTURING) return@launch
            turn.recordingEnded = true
            runCatching { pendingTurnStore.markRecordingEnded() }
            when {
                // The cases are tried in order: a live stream, then an HTTP intent stored for this
                // turn, then a passed ready deadline, then a flush on a ready socket. A turn
                // without a deadline never counts as timed out.
                turn.upstreamStarted -> if (speechSession.endAudio(turn.turnId)) {
                    audioEndSent = true
                    captureState = CaptureState.UPLOADING
                    previewState = PreviewState.PROCESSING
                    phaseMessage = "正在识别本轮语音。"
                    errorCode = null
                    publishState()
                } else {
                    // If end_audio cannot be sent on the live stream, the whole buffered turn goes
                    // over HTTP instead.
                    submitBufferedTurn(turn, "end_audio_failed")
                }
                bufferedHttpIntent() -> submitBufferedTurn(turn, "poor_network")
                (turn.readyDeadlineAtMillis ?: Long.MAX_VALUE) <= System.currentTimeMillis() -> submitBufferedTurn(turn, "ready_timeout")
                // A successful flush has already set the state and published it.
                flushBufferedTurnIfPossible() -> Unit
                else -> {
                    captureState = CaptureState.QUEUED
                    previewState = PreviewState.CONNECTING
                    phaseMessage = "正在建立连接，连接后自动发送本轮语音。"
                    publishState()
                }
            }
        }
    }

    /**
     * True only when the metadata file exists and belongs to the current turn.
     */
    private fun bufferedHttpIntent() = pendingTurnStore.readMetadata()
        ?.let { it.turnId == currentAudioTurn?.turnId && it.transportModeIntent == "buffered_http" } == true

    /**
     * Sends a locally recorded turn on a ready socket: start_audio, every chunk so far, and
     * end_audio once recording has ended. False when it cannot go out now.
     */
    fun flushBufferedTurnIfPossible(): Boolean {
        val turn = currentAudioTurn ?: return false
        if (turn.upstreamStarted || !isSocketReady() || cancellingTurnId != null || bufferedHttpSubmitted || bufferedHttpIntent()) {
            return false
        }
        // all stops at the first failed send. upstreamStarted then stays false, so a later flush
        // or the HTTP path sends every chunk again from the first.
        if (!speechSession.startAudio(deviceId, turn.turnId) || !turn.chunks.all { speechSession.sendAudio(it) }) {
            return false
        }
        // expectedTurnId is set only after everything buffered has gone out.
        expectedTurnId = turn.turnId
        markUploadStarted(turn, "live_stream", "preconnect_flush")
        if (turn.recordingEnded) {
            // audioEndSent keeps endAudio's result while the state moves to UPLOADING.
            audioEndSent = speechSession.endAudio(turn.turnId)
            captureState = CaptureState.UPLOADING
            previewState = PreviewState.PROCESSING
            phaseMessage = "正在识别本轮语音。"
        } else {
            // The mic is still held, so later chunks stream straight from onAudioChunk.
            captureState = CaptureState.CAPTURING
            previewState = PreviewState.RECORDING
            phaseMessage = "松开后发送"
        }
        errorCode = null
        publishState()
        return true
    }

    fun markUploadStarted(turn: BufferedAudioTurn, transport: String, reason: String) {
        turn.upstreamStarted = true
        // Repeated calls keep the earliest time.
        if (turn.firstUpstreamAudioAtMillis == null) turn.firstUpstreamAudioAtMillis = System.currentTimeMillis()
        uploadStarted = true
        // A started upload needs neither the ready deadline nor the pending expiry, so both timers
        // stop.
        readyTimeoutJob?.cancel()
        pendingTurnJob?.cancel()
        runCatching {
            // The metadata is read, modified and written under PendingTurnStore.LOCK, and only
            // while it still belongs to this turn. Disk errors are ignored.
            synchronized(PendingTurnStore.LOCK) {
                pendingTurnStore.readMetadata()?.takeIf { it.turnId == turn.turnId }?.let {
                    pendingTurnStore.writeMetadata(it.copy(uploadStartedAtMillis = System.currentTimeMillis()))
                }
            }
        }
        telemetry.logInfo(
            "client.upload_started", deviceId, sessionId, sessionTraceId,
            buildTelemetryMap(turn) + mapOf("transport" to transport, "reason" to reason),
        )
    }

    private fun submitBufferedTurn(turn: BufferedAudioTurn, reason: String) {
        // When signed out, this shows the sign-in error and sends nothing; showError returns Unit,
        // so the elvis acts as an early return.
        val auth = authSession ?: return showError("请先在设置页登录", "AUTH_REQUIRED")
        // State switches before the launch, so the bufferedHttpSubmitted checks elsewhere block a
        // second submit of the same turn.
        bufferedHttpSubmitted = true
        expectedTurnId = turn.turnId
        captureState = CaptureState.UPLOADING
        previewState = PreviewState.PROCESSING
        phaseMessage = "正在整段上传本轮语音。"
        errorCode = null
        publishState()
        // Any earlier upload job is cancelled, so only one TurnHttpSubmit runs at a time.
        uploadJob?.cancel()
        uploadJob = scope.launch { TurnHttpSubmit(turn, this@VoiceInputSession, reason, auth).run() }
    }

    // A held mic keeps recording; its release then sends the turn over HTTP.
    fun onUploadStartTimeout(turnId: String) {
        val turn = currentAudioTurn
        // This ignores a turn that was replaced, is already streaming or is already submitted.
        if (turn == null || turn.turnId != turnId || turn.upstreamStarted || bufferedHttpSubmitted) return
        telemetry.logWarn("client.upload_start_timeout", deviceId, sessionId, sessionTraceId, buildTelemetryMap(turn))
        // A turn still recording is only logged. stopMicPress later sees the passed deadline and
        // submits it.
        if (turn.recordingEnded) submitBufferedTurn(turn, "ready_timeout")
    }

    // The HTTP result stands for tool_call plus turn_complete, if this turn still owns it.
    fun onHttpSubmitCompleted(response: BufferedTurnResponse, turnId: String) {
        // A result for a replaced turn, or one arriving after the upload was cleared, is only
        // logged.
        if (currentAudioTurn?.turnId != turnId || !bufferedHttpSubmitted) {
            telemetry.logWarn("client.turn_http_submit_discarded", deviceId, sessionId, sessionTraceId, mapOf("submitted_turn_id" to turnId))
            return
        }
        bufferedHttpSubmitted = false
        expectedTurnId = null
        liveTranscription = ""
        response.inputTranscription?.takeIf { it.isNotBlank() }?.let { lastTranscription = it }
        // previewText wins. resultText is used when previewText is null or blank.
        val text = response.previewText.orEmpty().ifBlank { response.resultText.orEmpty() }
        // This drops the turn and its pending files and sets captureState to IDLE unless
        // recording.
        clearBufferedTurn()
        if (text.isNotBlank()) {
            previewText = text
            previewHidden = false
            // The new preview is held by no server session yet, so it counts as stale until a
            // sync.
            previewSessionId = null
            previewState = PreviewState.PREVIEW_READY
            phaseMessage = "结果已更新，确认后上屏。"
            errorCode = null
        } else {
            previewState = if (hasVisiblePreview()) PreviewState.PREVIEW_READY else computeSocketState()
            phaseMessage = "本轮没有拿到可用结果，请重新说一次。"
            // The server's completion mode is shown as the error when there is one.
            errorCode = response.completionMode ?: "TURN_COMPLETE_WITHOUT_RESULT"
        }
        publishState()
        telemetry.logInfo(
            "client.turn_http_submit_completed", deviceId, sessionId, sessionTraceId,
            mapOf("turn_id" to turnId, "saw_tool_call" to response.sawToolCall, "text_len" to text.length),
        )
    }

    /**
     * After a failed upload: the turn's buffered audio is dropped, and with restorePreview a preview
     * hidden for this capture shows again.
     */
    fun clearOwnedPreviewCacheAfterFailure(restorePreview: Boolean) {
        bufferedHttpSubmitted = false
        expectedTurnId = null
        liveTranscription = ""
        clearBufferedTurn()
        if (restorePreview) previewHidden = false
    }

    fun clearBufferedTurn() {
        // captureState is left alone while recording, so a held mic keeps CAPTURING.
        currentAudioTurn = null
        hasActiveTurn = false
        readyTimeoutJob?.cancel()
        pendingTurnJob?.cancel()
        runCatching { pendingTurnStore.clear() }
        if (captureState != CaptureState.CAPTURING) captureState = CaptureState.IDLE
    }

    /**
     * Forgets the turn in flight before a new capture or on clear. clearPendingTurn also drops its
     * pending-turn files.
     */
    fun discardActiveTurn(reason: String, notify: Boolean, clearPendingTurn: Boolean) {
        // This is logged before anything is cleared, so the map still describes the discarded
        // turn.
        telemetry.logInfo("client.turn_discarded", deviceId, sessionId, sessionTraceId, buildTelemetryMap(currentAudioTurn) + mapOf("reason" to reason))
        uploadJob?.cancel()
        readyTimeoutJob?.cancel()
        bufferedHttpSubmitted = false
        currentAudioTurn = null
        expectedTurnId = null
        liveTranscription = ""
        hasActiveTurn = false
        retryInFlight = false
        autoRetryArmed = false
        captureState = CaptureState.IDLE
        if (clearPendingTurn) runCatching { pendingTurnStore.clear() }
        if (notify) publishState()
    }

    /**
     * Arms a replay of the buffered turn under a new turn id on a fresh socket (see the
     * session_ready handling). False when the turn has no audio, has a result or was retried
     * already. clearPendingTurn drops the pending-turn files, the replay coming from memory.
     */
    fun tryAutoRetry(reason: String, errorCode: String, clearPendingTurn: Boolean): Boolean {
        val turn = currentAudioTurn
        // retryAttempted limits each turn to one automatic retry.
        if (turn == null || turn.finalResultReceived || turn.chunks.isEmpty() || turn.retryAttempted || turn.retryDisabled || authSession == null) {
            return false
        }
        turn.retryAttempted = true
        hasActiveTurn = true
        autoRetryArmed = true
        captureState = CaptureState.QUEUED
        previewState = PreviewState.CONNECTING
        phaseMessage = reason
        this.errorCode = errorCode
        if (clearPendingTurn) runCatching { pendingTurnStore.clear() }
        publishState()
        // The socket is closed before BufferedRetryReset runs, so the replay needs a fresh
        // session.
        closeSocket("buffered_retry_reset")
        scope.launch(block = BufferedRetryReset(this))
        return true
    }

    fun resumePendingTurn() {
        // With an open socket, PendingFlush runs; otherwise ImeOpenedHandler is launched. Either
        // job replaces socketJob.
        socketJob = scope.launch(block = if (socketConnected) PendingFlush(this) else ImeOpenedHandler(this))
    }

    /**
     * Takes up the turn in the pending-turn files: one left from an earlier service is rebuilt from
     * them; one hidden mid-upload is sent again whole. Too old a turn expires.
     */
    suspend fun retryPendingTurnRestore() {
        val metadata = pendingTurnStore.readMetadata() ?: return
        val current = currentAudioTurn
        // The same turn is still in memory: if the metadata shows no upload start and no HTTP send
        // is pending, the turn is marked as not streamed so it goes out whole.
        if (current != null && current.turnId == metadata.turnId) {
            if (metadata.uploadStartedAtMillis == null && !bufferedHttpSubmitted) current.upstreamStarted = false
        } else if (captureState != CaptureState.CAPTURING) {
            // An unreadable audio file gives an empty chunk. The rebuilt turn holds all its audio
            // as one chunk and counts as fully recorded.
            val audio = runCatching { pendingTurnStore.audioFile.readBytes() }.getOrDefault(ByteArray(0))
            currentAudioTurn = BufferedAudioTurn(
                turnId = metadata.turnId,
                inputLanguageCode = metadata.inputLanguageCode,
                outputLanguageCode = metadata.outputLanguageCode,
                startedAtMillis = metadata.startedAtMillis,
                chunks = arrayListOf(audio),
                totalBytes = audio.size,
                upstreamStarted = false,
                readyDeadlineAtMillis = null,
                recordingEnded = true,
            )
            expectedTurnId = metadata.turnId
            captureState = CaptureState.QUEUED
        } else {
            // A different turn is being recorded, so the stored one is left alone.
            return
        }
        val turn = currentAudioTurn ?: return
        if (turn.upstreamStarted || bufferedHttpSubmitted) return
        // Age counts from the last metadata update. An update 4 min ago leaves a 6 min expiry
        // timer; 10 min or more expires the turn now.
        val age = System.currentTimeMillis() - metadata.lastUpdatedAtMillis
        if (age >= PENDING_TURN_MAX_AGE_MS) return expirePendingTurn()
        pendingTurnJob?.cancel()
        pendingTurnJob = scope.launch(block = PendingTurnExpiry(PENDING_TURN_MAX_AGE_MS - age, this))
        if (metadata.transportModeIntent == "buffered_http" && turn.recordingEnded) {
            submitBufferedTurn(turn, "pending_turn_restore")
        } else {
            // PendingTurnRestore runs inline in the caller's coroutine, not as a new job.
            PendingTurnRestore(this)(scope)
        }
    }

    fun expirePendingTurn() {
        val turn = currentAudioTurn
        // This never expires a turn that is already streaming or submitted over HTTP.
        if (turn != null && (turn.upstreamStarted || bufferedHttpSubmitted)) return
        telemetry.logWarn("client.pending_turn_expired", deviceId, sessionId, sessionTraceId, buildTelemetryMap(turn))
        clearBufferedTurn()
        expectedTurnId = null
        pendingTurnExpired = true
        if (!hasVisiblePreview()) previewState = computeSocketState()
        phaseMessage = "上一轮语音已过期，请重新说一次。"
        publishState()
    }

    suspend fun awaitSocketReady() {
        val turn = currentAudioTurn ?: return
        armReadyTimeout(turn)
        // The ready timeout is armed whenever the turn has a deadline. The session start is
        // skipped while a cancel is outstanding.
        if (cancellingTurnId == null) startSession(false, "preconnect_capture")
    }

    fun cancelPendingTimers() {
        readyTimeoutJob?.cancel()
        pendingTurnJob?.cancel()
        cancelIdleDisconnect()
    }

    fun cancelReconnect() {
        retryJob?.cancel()
        retryJob = null
    }

    fun cancelIdleDisconnect() {
        idleDisconnectJob?.cancel()
        idleDisconnectJob = null
    }

    fun resolvePrewarmTrigger(): String = restoreReason ?: "prewarm"

    fun scheduleReconnect(delayMs: Long, resetAttempts: Boolean) {
        if (resetAttempts) reconnectAttempts = 0
        retryJob?.cancel()
        retryJob = scope.launch(block = ScheduledReconnect(delayMs, this))
    }

    /**
     * Opens a socket unless one is open or opening, or the user is signed out, offline or blocked
     * by the integrity check. isRetry is only logged.
     */
    suspend fun startSession(isRetry: Boolean, reason: String) {
        // Any guard that fails returns before connecting is set, so no flag is left to reset.
        if (authSession == null || networkStatus.quality == NetworkQuality.OFFLINE || !integrity.ok) return
        if (socketConnected || connecting) return
        connecting = true
        // This is recorded before the token lookup, so it holds even when no token is found.
        restoreReason = reason
        telemetry.logInfo("client.session_start", deviceId, sessionId, sessionTraceId, mapOf("reason" to reason, "is_retry" to isRetry, "attempt" to reconnectAttempts))
        if (captureState == CaptureState.IDLE && !hasVisiblePreview()) {
            previewState = PreviewState.CONNECTING
            phaseMessage = buildStatusMessage()
        }
        publishState()
        // Cancellation during the token lookup resets connecting, so the flag does not block every
        // later call.
        val token = try {
            active(reason)
        } catch (error: CancellationException) {
            connecting = false
            throw error
        }
        if (token == null) {
            connecting = false
            publishState()
            return
        }
        // connecting stays true here. It is reset by closeSocket, closeSocketWithReason or the
        // socket callbacks.
        connect(token, ServerEndpoints.voiceWsUrl, deviceId)
    }

    suspend fun connect(token: String, url: String, deviceId: String) {
        // The handler is set before connect, so the socket callbacks reach this session.
        speechSession.handler = this
        speechSession.connect(url, token, deviceId)
    }

    // The stored access token, refreshed first when it expires within a minute.
    suspend fun active(message: String?): String? {
        val stored = authStore.loadSession() ?: return null
        // A token that is still valid for more than 60 s is used as is.
        if (stored.isAccessTokenValidFor(60_000L)) return stored.accessToken
        return refreshAccessToken(message ?: "token_expiring")
    }

    /**
     * Trades the refresh token for new tokens with a fresh device binding and stores them. A refusal
     * (401/403) signs the user out; any failure gives null.
     */
    suspend fun refreshAccessToken(message: String?): String? {
        val stored = authStore.loadSession() ?: return null
        return try {
            // Each refresh requests a fresh device challenge for "refresh" and signs it into the
            // binding sent with the refresh token.
            val challenge = uploadClient.requestDeviceChallenge(stored.deviceId, "refresh")
            val refreshed = uploadClient.refresh(stored.refreshToken, stored.deviceId, deviceBinder.createBinding(challenge, stored.deviceId))
            // userId and role carry over from the stored session. authSession is then reloaded
            // from the store rather than built here.
            authStore.saveSession(stored.userId, stored.role, refreshed.accessToken, refreshed.refreshToken, refreshed.expiresIn)
            authSession = authStore.loadSession()
            telemetry.logInfo("client.auth_refreshed", deviceId, sessionId, sessionTraceId, mapOf("reason" to message))
            refreshed.accessToken
        } catch (error: Exception) {
            // Cancellation is rethrown, so the coroutine still ends as cancelled.
            if (error is CancellationException) throw error
            telemetry.logError("client.auth_refresh_failed", error, deviceId, sessionId, sessionTraceId, mapOf("reason" to message))
            // Only 401 and 403 sign the user out. Other failures keep the stored session for a
            // later try.
            if (error is ApiException && (error.code == 401 || error.code == 403)) {
                authStore.clearSession()
                authSession = null
                closeSocket("auth_cleared")
                previewState = if (hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.IDLE
                phaseMessage = "登录已失效，请在设置页重新登录。"
                errorCode = error.detail.ifBlank { "AUTH_REFRESH_REJECTED" }
                publishState()
            }
            null
        }
    }

    suspend fun refreshAccountStatus() {
        // The returned token is ignored. The call matters only for the refresh it may trigger.
        active("account_refresh")
        authSession = authStore.loadSession()
        publishState()
    }

    /**
     * This follows the same version rule as CrashReportStore.buildSignedRequest, but takes the
     * policy from proofChallengeState and the security headers from the session's last integrity
     * report.
     */
    suspend fun fetchProofHeaders(bearerToken: String, method: String, path: String, body: String): RequestProofHeaders {
        val policy = proofChallengeState
        // Version 1 needs a server challenge; without challenge support version 2 is used.
        val version = if (policy.selectVersion() == "1" && !policy.challengeSupported) "2" else policy.selectVersion()
        if (version != "1") return deviceBinder.signRequestV2(deviceId, method, path, bearerToken, body)
        val challenge = uploadClient.requestProofChallenge(bearerToken, deviceId, integrity.toClientSecurityHeaders())
        return deviceBinder.signRequestV1(challenge, deviceId, method, path, bearerToken, body)
    }

    fun evaluateIntegrity(event: String?): Boolean {
        // The report is recomputed each time, and startSession's guard reads the stored result.
        integrity = integrityChecker.check()
        if (event != null) {
            telemetry.logInfo(event, deviceId, sessionId, sessionTraceId, mapOf("ok" to integrity.ok, "client_integrity" to integrity.clientIntegrity))
        }
        return integrity.ok
    }

    fun refreshConnectivity(reason: String) {
        networkStatus = networkMonitor.currentNetworkStatus()
        telemetry.logInfo(
            "client.network_status", deviceId, sessionId, sessionTraceId,
            mapOf("reason" to reason, "network_quality" to networkStatus.quality.name, "network_label" to networkStatus.label),
        )
    }

    /**
     * This suspends while the collection runs, which ends only by cancellation or failure.
     */
    suspend fun observeNetworkChanges() = NetworkStatusCollector(this)(scope)

    suspend fun onWebSocketOpen() = runJava(WsOpenCoroutine(this, null))

    suspend fun onWebSocketClosed(code: Int, reason: String) = runJava(SocketClosedCoroutine(this, code, reason, null))

    /**
     * SocketFailureHandler is invoked directly, so it runs inside the caller's coroutine.
     */
    suspend fun onWebSocketFailure(message: String, statusCode: Int?) = SocketFailureHandler(this, message, statusCode)(scope)

    // The Java coroutine bodies are SuspendLambdas: invoked as suspend lambdas on this scope.
    private suspend fun runJava(block: Any) = (block as suspend CoroutineScope.() -> Unit).invoke(scope)

    fun closeSocket(reason: String) {
        // Code 1000 is the WebSocket normal closure. The local flags are reset at once rather than
        // waiting for a close callback.
        speechSession.closeSocket(1000, reason)
        socketConnected = false
        connecting = false
        connectionState = ConnectionState.IDLE
    }

    /**
     * After the server closed the socket or the upgrade failed: a turn cut off mid-stream is kept
     * for a resend, the message shown, and a reconnect scheduled (after delayMs, or a delay growing
     * with reconnectAttempts; a session conflict does not count as an attempt).
     */
    fun closeSocketWithReason(message: String, statusCode: Int?, delayMs: Long = 0L, code: String? = null, sessionConflict: Boolean = false) {
        socketConnected = false
        connecting = false
        connectionState = ConnectionState.IDLE
        val turn = currentAudioTurn
        // A turn cut off before its result is kept. While recording, it degrades to local
        // buffering with a new 10 s deadline; after recording, it is armed for replay on the next
        // session_ready.
        if (turn != null && turn.upstreamStarted && !turn.finalResultReceived && !bufferedHttpSubmitted) {
            if (captureState == CaptureState.CAPTURING) {
                degradeStream(turn)
            } else {
                hasActiveTurn = true
                autoRetryArmed = true
            }
        }
        if (!sessionConflict) reconnectAttempts += 1
        // Without an explicit delay, the third counted attempt waits 3 s, and the wait stays at 10
        // s from the tenth attempt on.
        val delay = if (delayMs > 0L) delayMs else minOf(reconnectAttempts, 10) * 1_000L
        telemetry.logWarn("client.socket_reset", deviceId, sessionId, sessionTraceId, mapOf("status_code" to statusCode, "code" to code, "reconnect_delay_ms" to delay))
        // A reconnect is scheduled only for a visible, signed-in, online keyboard. Otherwise the
        // socket stays closed until something else starts a session.
        if (imeVisible && authSession != null && networkStatus.quality != NetworkQuality.OFFLINE) {
            scheduleReconnect(delay, resetAttempts = false)
        }
        // A held mic keeps RECORDING and a shown preview keeps PREVIEW_READY; otherwise the socket
        // state decides.
        previewState = when {
            captureState == CaptureState.CAPTURING -> PreviewState.RECORDING
            hasVisiblePreview() -> PreviewState.PREVIEW_READY
            else -> computeSocketState()
        }
        phaseMessage = message
        errorCode = code
        publishState()
    }

    /**
     * 10 × 60 000 ms is 600 000 ms. retryPendingTurnRestore uses it both for the immediate expiry
     * check and for the remaining-time timer.
     */
    companion object {
        // A pending turn not sent within this time after its last audio expires.
        const val PENDING_TURN_MAX_AGE_MS = 10 * 60_000L
    }
}
