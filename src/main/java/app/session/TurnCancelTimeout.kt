/*
 * Gives a turn cancel 2000 ms to finish. If the same turn is still being cancelled after that, it
 * clears the pending cancel, logs a timeout and closes the socket. It then sets the preview state
 * and message from the capture state and network quality, and reconnects when allowed.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class TurnCancelTimeout(
    private val session: VoiceInputSession,
    private val turnId: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(2000L)
        // A changed or cleared cancellingTurnId means this turn's cancel is no longer pending, so
        // the timeout does nothing.
        if (session.cancellingTurnId != this.turnId) {
            return Unit
        }
        // Cleared before closing, so cancellingTurnId no longer matches this turn once the
        // socket closes.
        session.clearCancelPending()
        session.telemetry.logWarn(
            "client.turn_cancel_timeout", 
            session.deviceId, 
            session.sessionId, 
            session.sessionTraceId, 
            mapOf("turn_id" to this.turnId, "timeout_ms" to 2000L) +
                session.buildTelemetryMap(session.currentAudioTurn)
        )
        session.closeSocket("turn_cancel_timeout")
        if (session.captureState == CaptureState.CAPTURING) {
            session.previewState = PreviewState.RECORDING
            session.phaseMessage = "切换超时，正在重建连接；松开后自动发送。"
        } else {
            // Quality is read once so that previewState and phaseMessage agree on the offline
            // case.
            val quality = session.networkStatus.quality
            session.previewState = if (quality == NetworkQuality.OFFLINE) PreviewState.OFFLINE else PreviewState.CONNECTING
            session.phaseMessage = if (quality == NetworkQuality.OFFLINE) {
                "网络已断开，本轮语音已缓存；恢复网络后自动发送。"
            } else {
                "切换超时，正在重建连接并发送本轮语音。"
            }
        }
        session.errorCode = "TURN_CANCEL_TIMEOUT"
        session.publishState()
        // Reconnects only with an auth session, a network that isn't offline and no buffered HTTP
        // submission.
        if (session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
            session.startSession(true, "turn_cancel_timeout")
        }
        return Unit
    }
}
