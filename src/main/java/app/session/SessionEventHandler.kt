/*
 * Applies each decoded server message to the state of the VoiceInputSession it extends. It then
 * publishes the new UI state and logs telemetry. Session-ready resets the connection fields,
 * adopts the server's features and proof policy, and re-syncs any pending preview. It then does
 * one of three things: replays the buffered audio of an interrupted turn, flushes a turn recorded
 * while offline, or settles to idle. Every turn-scoped message is first checked with
 * isTurnIdMatching, and a mismatch is logged and dropped. The branches share expectedTurnId,
 * cancellingTurnId, currentAudioTurn, previewText/previewSessionId and the
 * hasActiveTurn/retryInFlight pair, so the order of writes matters.
 */
package app.session

import network.InputTranscriptionMessage
import network.InterruptedMessage
import network.ServerMessage
import network.ServerMessageCodec
import network.SessionReadyMessage
import network.SyncPreviewMessage
import network.SystemErrorMessage
import network.SystemMessage
import network.ToolCallMessage
import network.TurnCancelledMessage
import network.TurnCompleteMessage
import network.TurnRejectedMessage
import network.requestProofPolicyFrom
import java.util.UUID

/**
 * Each branch handles exactly one message type. Because the when is the whole body, an early
 * return inside a branch only ends handling of the current event and leaves every field as already
 * assigned.
 */
internal suspend fun VoiceInputSession.handleSessionEvent(event: ServerMessage) {
    when (event) {
                is SessionReadyMessage -> {
                    // A ready session ends any connecting phase, so the flags and the reconnect
                    // counter are reset before anything else reads them.
                    connecting = false
                    socketConnected = true
                    connectionState = ConnectionState.IDLE
                    reconnectAttempts = 0
                    sessionId = event.sessionId
                    sessionTraceId = event.traceId
                    // Servers that omit these fields get the defaults, so transportMode and
                    // idleKeepaliveMs are never null after this point.
                    transportMode = event.transportMode ?: "live_stream"
                    idleKeepaliveMs = event.idleKeepaliveMs ?: 12000L
                    // Comparing with == true turns a missing serverFeatures block or a null flag
                    // into false, so the server must opt in to each feature.
                    cancelTurnReuseEnabled = event.serverFeatures?.cancelTurnReuse == true
                    postTurnPrewarmEnabled = event.serverFeatures?.postTurnPrewarm == true
                    // The proof policy is rebuilt only when the server advertised versions or a
                    // preferred version. Otherwise the existing proofChallengeState and the stored
                    // preferences stay untouched. challengeSupported is carried over from the
                    // current state rather than taken from the server.
                    if (
                        event.serverFeatures?.requestProofVersions.orEmpty().isNotEmpty() ||
                        event.serverFeatures?.requestProofPreferredVersion != null
                    ) {
                        proofChallengeState = requestProofPolicyFrom(
                            serverRequestProofVersions = event.serverFeatures?.requestProofVersions,
                            serverPreferredVersion = event.serverFeatures?.requestProofPreferredVersion,
                            challengeSupported = proofChallengeState.challengeSupported,
                        )
                            .also { policy ->
                                preferencesStore.saveRequestProofVersions(policy.supportedVersions)
                                // The preferred version and the challenge flag are written in two
                                // separate edit/apply batches after the version list is saved, so
                                // each value is persisted independently.
                                preferencesStore.prefs.edit()
                                    .putString("request_proof_preferred_version", policy.preferredVersion)
                                    .apply()
                                preferencesStore.prefs.edit()
                                    .putBoolean("request_proof_challenge_supported", policy.challengeSupported)
                                    .apply()
                            }
                    }
                    // The logged request_proof_version is whatever
                    // proofChallengeState.selectVersion() returns after the optional policy update
                    // above.
                    telemetry.logInfo(
                        event = "client.session_ready",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = (
                            buildTelemetryMap(currentAudioTurn) +
                                mapOf(
                                    "transport_mode" to transportMode,
                                    "idle_keepalive_ms" to idleKeepaliveMs,
                                    "cancel_turn_reuse" to cancelTurnReuseEnabled,
                                    "post_turn_prewarm" to postTurnPrewarmEnabled,
                                    "request_proof_version" to proofChallengeState.selectVersion(),
                                )
                            ),
                    )
                    // previewSessionId holds a session id, not text. It marks which session already
                    // received this preview, so the preview is re-synced at most once per session
                    // id.
                    if (previewText.isNotBlank() && previewSessionId != sessionId) {
                        // Readiness check, sequence allocation and send all happen under
                        // speechSession.lock, so no other holder of that lock can take a sequence
                        // number or close the socket between them.
                        val sent = synchronized(speechSession.lock) {
                            if (!speechSession.sessionReady || speechSession.webSocket == null) {
                                false
                            } else {
                                val payload = ServerMessageCodec.json.encodeToString(
                                    SyncPreviewMessage.serializer(),
                                    SyncPreviewMessage(
                                        messageId = ServerMessageCodec.newMessageId(),
                                        sequence = speechSession.nextSequence(),
                                        sentAt = ServerMessageCodec.currentTimestamp(),
                                        previewText = previewText,
                                    ),
                                )
                                // A null socket makes the safe call yield null, and == true maps
                                // that, like a send that returns false, to not sent.
                                speechSession.webSocket?.send(payload) == true
                            }
                        }
                        if (sent) {
                            // previewSessionId advances only on a successful send, so a failed or
                            // skipped sync is attempted again on the next session-ready.
                            previewSessionId = sessionId
                        }
                    }
                    // hasActiveTurn marks a turn cut off by the disconnect. This branch always
                    // returns, so the flush and idle handling below never run while it is set,
                    // even when the replay preconditions fail.
                    if (hasActiveTurn) {
                        captureState = CaptureState.QUEUED
                        previewState = PreviewState.CONNECTING
                        phaseMessage = "连接已恢复，正在自动重试本轮语音。"
                        errorCode = null
                        publishState()
                        // Replays the buffered audio of the interrupted turn under a fresh turn id.
                        val auth = authSession
                        val retryTurn = currentAudioTurn
                        // hasActiveTurn is re-checked after publishState. If any condition fails,
                        // for example the buffer is empty or a cancel is still pending, the UI is
                        // left in QUEUED/CONNECTING with no replay.
                        if (hasActiveTurn && !retryInFlight && socketConnected && cancellingTurnId == null &&
                            auth != null && retryTurn != null && !retryTurn.finalResultReceived &&
                            retryTurn.chunks.isNotEmpty()
                        ) {
                            // retryInFlight is raised before any audio goes out, so a second entry
                            // here sees it and skips starting a parallel replay.
                            retryInFlight = true
                            // Dashes are stripped from the random UUID, so a value like
                            // 123e4567-e89b-… becomes turn_123e4567e89b…, with 32 hex characters
                            // after the prefix.
                            val retryTurnId = "turn_" + UUID.randomUUID().toString().replace("-", "")
                            // The checks run in order and stop at the first failure. `all` stops
                            // sending chunks after the first rejected one, and endAudio is never
                            // called after a failed start or chunk.
                            val retryFailure = when {
                                !speechSession.startAudio(deviceId, retryTurnId) -> "RETRY_START_FAILED"
                                !retryTurn.chunks.all { speechSession.sendAudio(it) } -> "RETRY_CHUNK_FAILED"
                                !speechSession.endAudio(retryTurnId) -> "RETRY_END_FAILED"
                                else -> null
                            }
                            // On any failure the buffered audio is dropped and both retry flags
                            // are cleared. errorCode carries the failing step, e.g.
                            // RETRY_CHUNK_FAILED when a chunk send returned false. The preview
                            // state falls back to ERROR only when nothing is visible.
                            if (retryFailure != null) {
                                hasActiveTurn = false
                                retryInFlight = false
                                clearBufferedTurn()
                                logEvent("client.preview_discarded_after_retry_failed")
                                previewState = if (hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.ERROR
                                phaseMessage = "自动重试失败，请重新说一次。"
                                errorCode = retryFailure
                                publishState()
                            } else {
                                // On success the same buffered turn object is kept but renamed to
                                // the new id and marked as started upstream. expectedTurnId is set
                                // to the new id, so later server messages are expected under the
                                // new id rather than the old one.
                                hasActiveTurn = false
                                retryInFlight = false
                                autoRetryArmed = false
                                retryTurn.turnId = retryTurnId
                                retryTurn.upstreamStarted = true
                                // Transcripts from the lost attempt are cleared so partial text
                                // from the new upload starts fresh.
                                liveTranscription = ""
                                lastTranscription = ""
                                expectedTurnId = retryTurnId
                                captureState = CaptureState.UPLOADING
                                previewState = PreviewState.PROCESSING
                                phaseMessage = "正在自动重试本轮语音。"
                                errorCode = null
                                publishState()
                                telemetry.logInfo(
                                    event = "client.retry_started",
                                    deviceId = deviceId,
                                    sessionId = sessionId,
                                    traceId = sessionTraceId,
                                    extras = mapOf("buffered_bytes" to retryTurn.totalBytes),
                                )
                            }
                        }
                        return
                    }
                    // A turn that exists but never started upstream was recorded while the socket
                    // was down and still needs to be sent.
                    val turn = currentAudioTurn
                    if (turn != null && !turn.upstreamStarted) {
                        // If recording already stopped, the turn is only waiting to be sent
                        // (QUEUED). Otherwise the microphone is still live (CAPTURING).
                        captureState = if (turn.recordingEnded) {
                            CaptureState.QUEUED
                        } else {
                            CaptureState.CAPTURING
                        }
                        phaseMessage = if (currentAudioTurn?.recordingEnded == true) {
                            "连接已恢复，正在发送本轮语音。"
                        } else {
                            "连接已恢复，正在同步已缓存语音。"
                        }
                        errorCode = null
                        publishState()
                        // When the buffered turn is flushed, the idle settling below is skipped,
                        // so the capture state set above stays in place.
                        if (flushBufferedTurnIfPossible()) return
                    }
                    // An ongoing capture or upload keeps its state. Any other state, such as
                    // QUEUED from a failed flush, drops to IDLE.
                    if (captureState != CaptureState.CAPTURING && captureState != CaptureState.UPLOADING) {
                        captureState = CaptureState.IDLE
                    }
                    previewState = if (hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.READY
                    // The stale-preview text is shown only when a preview is both visible and
                    // stale. Every other case gets the plain ready text.
                    phaseMessage = if (hasVisiblePreview() && hasStalePreview()) {
                        "旧预览仅可上屏或清空；清空后可继续语音处理。"
                    } else {
                        "已连接，可直接按住说话。"
                    }
                    errorCode = null
                    publishState()
                    // This log is written only for live_stream, which is also the default when the
                    // server sends no mode.
                    if (transportMode == "live_stream") {
                        telemetry.logInfo(
                            event = "client.transport_live_selected",
                            deviceId = deviceId,
                            sessionId = sessionId,
                            traceId = sessionTraceId,
                            extras = mapOf("idle_keepalive_ms" to idleKeepaliveMs),
                        )
                    }
                    logStage("session_ready")
                }
                is TurnCancelledMessage -> {
                    // The confirmation matches only a non-blank pending cancel equal to either id
                    // the server sent. Example: pending turn_a with turnId turn_b and
                    // cancelledTurnId turn_a gives matched = turn_a.
                    val pending = cancellingTurnId
                    val matched = pending?.takeIf {
                        it.isNotBlank() && (it == event.turnId || it == event.cancelledTurnId)
                    }
                    if (matched == null) {
                        telemetry.logWarn(
                            event = "client.turn_cancelled_discarded",
                            deviceId = deviceId,
                            sessionId = sessionId,
                            traceId = sessionTraceId,
                            extras = mapOf(
                                "expected_turn_id" to pending,
                                "incoming_turn_id" to event.turnId,
                                "cancelled_turn_id" to event.cancelledTurnId,
                            ) +
                                buildTelemetryMap(currentAudioTurn),
                        )
                        // An unmatched confirmation leaves cancellingTurnId in place, so a
                        // later matching event can still clear it.
                        return
                    }
                    // The pending cancel is cleared before any flush, so the replay guard in the
                    // session-ready branch, which requires cancellingTurnId == null, no longer
                    // blocks.
                    clearCancelPending()
                    telemetry.logInfo(
                        event = "client.turn_cancelled",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = mapOf(
                            "turn_id" to matched,
                            "applied" to event.applied,
                            "reason" to event.reason,
                        ) +
                            buildTelemetryMap(currentAudioTurn),
                    )
                    // A turn recorded while the cancel was pending has not started upstream, so it
                    // is sent now that the previous turn is confirmed gone.
                    if (currentAudioTurn != null && currentAudioTurn?.upstreamStarted == false) {
                        phaseMessage = if (currentAudioTurn?.recordingEnded == true) {
                            "上一轮已取消，正在发送本轮语音。"
                        } else {
                            "上一轮已取消，正在切换到当前录音。"
                        }
                        errorCode = null
                        publishState()
                        // A successful flush returns early and leaves the capture state and phase
                        // message set by the flush path.
                        if (flushBufferedTurnIfPossible()) return
                    }
                    // Same settling rule as session-ready: only CAPTURING and UPLOADING survive,
                    // every other state becomes IDLE.
                    if (captureState != CaptureState.CAPTURING && captureState != CaptureState.UPLOADING) {
                        captureState = CaptureState.IDLE
                    }
                    previewState = if (hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.READY
                    phaseMessage = if (hasVisiblePreview()) {
                        "已连接，可继续语音处理。"
                    } else {
                        "已连接，可直接按住说话。"
                    }
                    errorCode = null
                    publishState()
                    logStage("turn_cancelled")
                }
                is InputTranscriptionMessage -> {
                    // Transcriptions for any turn other than the one expected are logged and
                    // ignored, so text from an old turn cannot overwrite the current one.
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.input_transcription_discarded", event.turnId)
                        return
                    }
                    // Both fields take the partial text. Terminal events clear liveTranscription but
                    // keep lastTranscription.
                    lastTranscription = event.text
                    liveTranscription = event.text
                    // The phase message changes only while audio is being captured or uploaded.
                    // hasActiveTurn picks the retry wording over the live-transcription wording.
                    if (captureState == CaptureState.CAPTURING || captureState == CaptureState.UPLOADING) {
                        phaseMessage = if (hasActiveTurn) {
                            "正在自动重试本轮语音。"
                        } else {
                            "正在实时转写。"
                        }
                    }
                    publishState()
                    // Only the text length is logged, not the transcript itself.
                    telemetry.logInfo(
                        event = "client.input_transcription",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = mapOf("text_len" to event.text.length),
                    )
                }
                is ToolCallMessage -> {
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.tool_call_discarded", event.turnId)
                        return
                    }
                    // A blank previewText falls back to resultText. previewSessionId is tied to
                    // the current session when the result has text and is null otherwise. A
                    // non-empty preview therefore counts as already delivered to this session and
                    // is not re-synced until a different session id arrives.
                    previewText = event.previewText.ifBlank { event.resultText }
                    previewHidden = false
                    previewCommitted = false
                    previewSessionId = previewText.takeIf(String::isNotBlank)?.let { sessionId }
                    liveTranscription = ""
                    // The session-ready retry and the interrupt handler both test finalResultReceived.
                    // It is set before the buffered turn is cleared.
                    currentAudioTurn?.finalResultReceived = true
                    // The buffered turn is cleared after its result flag is set, so the retry and
                    // interrupt checks elsewhere see a completed turn.
                    clearBufferedTurn()
                    previewState = PreviewState.PREVIEW_READY
                    // degraded wins over repair_pass when both are true. Anything else gets the
                    // generic updated-result text.
                    phaseMessage = when {
                        event.degraded -> "已收到降级结果，请确认后上屏。"
                        event.resultSource == "repair_pass" -> "已自动修复结构化结果，请确认后上屏。"
                        else -> "结果已更新，确认后上屏。"
                    }
                    errorCode = null
                    publishState()
                    telemetry.logInfo(
                        event = "client.preview_updated",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = mapOf(
                            "turn_id" to event.turnId,
                            "action" to event.action,
                            "degraded" to event.degraded,
                            "repair_attempted" to event.repairAttempted,
                            "result_source" to event.resultSource,
                            "text_len" to previewText.length,
                        ),
                    )
                    logStage("preview_updated")
                }
                is TurnCompleteMessage -> {
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.turn_complete_discarded", event.turnId)
                        return
                    }
                    // The turn is finished, so expectedTurnId is cleared.
                    expectedTurnId = null
                    // A missing or blank final transcription keeps the last partial text in
                    // lastTranscription rather than erasing it.
                    if (!event.inputTranscription.isNullOrBlank()) {
                        lastTranscription = event.inputTranscription
                    }
                    liveTranscription = ""
                    // The turn is captured before clearBufferedTurn so the turn_complete telemetry
                    // still describes the finished turn.
                    val turn = currentAudioTurn
                    clearBufferedTurn()
                    // Without a tool call, any preview that is still visible stays. The error code
                    // is NO_TOOL_CALL for no_action, the raw completionMode for any other value
                    // (e.g. timeout becomes timeout), and TURN_COMPLETE_WITHOUT_RESULT when the
                    // mode is null.
                    if (!event.sawToolCall) {
                        logEvent("client.preview_discarded_after_turn_without_result")
                        previewState = if (hasVisiblePreview()) {
                            PreviewState.PREVIEW_READY
                        } else {
                            PreviewState.READY
                        }
                        phaseMessage = if (event.completionMode == "no_action") {
                            "本轮没有拿到结构化结果，请重新说一次。"
                        } else {
                            "本轮没有拿到可用结果，请重新说一次。"
                        }
                        errorCode = if (event.completionMode == "no_action") {
                            "NO_TOOL_CALL"
                        } else {
                            event.completionMode ?: "TURN_COMPLETE_WITHOUT_RESULT"
                        }
                    } else {
                        previewState = if (hasVisiblePreview()) {
                            PreviewState.PREVIEW_READY
                        } else {
                            PreviewState.READY
                        }
                        // With a visible preview, completionMode picks the wording
                        // (degraded_plain_text, repair_pass or default). Without one,
                        // readyMessage() supplies the text.
                        phaseMessage = if (hasVisiblePreview()) {
                            when (event.completionMode) {
                                "degraded_plain_text" -> "已收到降级结果，请确认后上屏。"
                                "repair_pass" -> "已自动修复结构化结果，请确认后上屏。"
                                else -> "结果已更新，确认后上屏。"
                            }
                        } else {
                            readyMessage()
                        }
                        errorCode = null
                    }
                    publishState()
                    telemetry.logInfo(
                        event = "client.turn_complete",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = buildTelemetryMap(turn) +
                            mapOf(
                                "completion_mode" to event.completionMode,
                                "saw_tool_call" to event.sawToolCall,
                                "input_transcription_len" to event.inputTranscription?.length,
                            ),
                    )
                    logStage("turn_complete")
                }
                is TurnRejectedMessage -> {
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.turn_rejected_discarded", event.turnId)
                        return
                    }
                    expectedTurnId = null
                    liveTranscription = ""
                    // A retryable rejection hands over to tryAutoRetry with clearPendingTurn =
                    // true. If that returns true, the buffered turn is kept and nothing below
                    // runs. Otherwise the turn is discarded as a normal rejection.
                    if (event.retryable && tryAutoRetry(
                            reason = "上一轮仍在收口，正在自动重试本轮语音。",
                            errorCode = event.reason ?: "TURN_REJECTED",
                            clearPendingTurn = true,
                        )
                    ) {
                        return
                    }
                    clearBufferedTurn()
                    logEvent("client.preview_discarded_after_turn_rejected")
                    previewState = if (hasVisiblePreview()) {
                        PreviewState.PREVIEW_READY
                    } else {
                        PreviewState.ERROR
                    }
                    phaseMessage = event.message ?: "当前轮次被拒绝，请重试。"
                    // When the server gives no reason, errorCode falls back to the phase message
                    // text, which is itself the server message or the default rejection text.
                    errorCode = event.reason ?: phaseMessage
                    publishState()
                    telemetry.logWarn(
                        event = "client.turn_rejected",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras =
                            mapOf(
                                "reason" to event.reason,
                                "retryable" to event.retryable,
                                "message_text" to event.message,
                            ),
                    )
                    logStage("turn_rejected")
                }
                is SystemErrorMessage -> {
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.system_error_discarded", event.turnId)
                        return
                    }
                    expectedTurnId = null
                    liveTranscription = ""
                    // The same auto-retry hand-off as a rejection, but with clearPendingTurn =
                    // false and the server error code, defaulting to SYSTEM_ERROR.
                    if (event.retryable && tryAutoRetry(
                            reason = "服务端异常，正在自动重试本轮语音。",
                            errorCode = event.code ?: "SYSTEM_ERROR",
                            clearPendingTurn = false,
                        )
                    ) {
                        return
                    }
                    clearBufferedTurn()
                    logEvent("client.preview_discarded_after_system_error")
                    previewState = if (hasVisiblePreview()) {
                        PreviewState.PREVIEW_READY
                    } else {
                        PreviewState.ERROR
                    }
                    phaseMessage = event.message ?: "服务端错误"
                    // As with rejections, a missing code makes errorCode repeat the phase message
                    // text.
                    errorCode = event.code ?: phaseMessage
                    publishState()
                    telemetry.logWarn(
                        event = "client.system_error",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras =
                            mapOf(
                                "code" to event.code,
                                "retryable" to event.retryable,
                                "message_text" to event.message,
                            ),
                    )
                    // A system error that was not auto-retried schedules a reconnect after 1200 ms
                    // without resetting the attempt counter.
                    scheduleReconnect(delayMs = 1_200L, resetAttempts = false)
                }
                is SystemMessage -> {
                    // System messages are not tied to a turn, so they skip the turn-id check. A
                    // null message keeps the current phase message.
                    phaseMessage = event.message ?: phaseMessage
                    publishState()
                    telemetry.logInfo(
                        event = "client.system_message",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                        extras = mapOf("message_text" to event.message),
                    )
                }
                is InterruptedMessage -> {
                    if (!isTurnIdMatching(event.turnId)) {
                        logTurnRequest("client.turn_interrupted_discarded", event.turnId)
                        return
                    }
                    val turn = currentAudioTurn
                    // An interruption is ignored while the current turn has no final result. It
                    // takes effect only when there is no buffered turn or its result has already
                    // arrived.
                    if (turn != null && !turn.finalResultReceived) {
                        telemetry.logWarn(
                            event = "client.turn_interrupted_ignored",
                            deviceId = deviceId,
                            sessionId = sessionId,
                            traceId = sessionTraceId,
                            extras =
                                buildTelemetryMap(turn) +
                                    mapOf(
                                        "recording_state" to captureState.name,
                                    ),
                        )
                        return
                    }
                    expectedTurnId = null
                    liveTranscription = ""
                    clearBufferedTurn()
                    logEvent("client.preview_discarded_after_turn_interrupted")
                    previewState = if (hasVisiblePreview()) {
                        PreviewState.PREVIEW_READY
                    } else {
                        // Unlike a rejection or system error, an interruption with no visible
                        // preview leaves the preview in READY rather than ERROR.
                        PreviewState.READY
                    }
                    phaseMessage = "会话被中断，请重新说一次。"
                    errorCode = "INTERRUPTED"
                    publishState()
                    telemetry.logInfo(
                        event = "client.turn_interrupted",
                        deviceId = deviceId,
                        sessionId = sessionId,
                        traceId = sessionTraceId,
                    )
                    logStage("turn_interrupted")
                }
    }
}
