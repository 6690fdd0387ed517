package app.session

import app.common.HashCombiner
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Gives a turn cancellation 2000 ms to finish. If the same turn is still pending after that, it
 * closes the socket, updates the UI and tries to reconnect.
 */
class TurnCancelTimeout(
    private val session: VoiceInputSession,
    private val turnId: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        // label 1 resumes after the delay and continues to the checks. label 2 resumes after
        // tryRestore and ends.
        if (label != 0) {
            if (label == 1) {
                ResultKt.throwOnFailure(obj)
            } else {
                if (label != 2) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                ResultKt.throwOnFailure(obj)
                return Unit
            }
        } else {
            ResultKt.throwOnFailure(obj)
            label = 1
            if (delay(2000L, this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // The cancel completed, or another turn replaced it during the wait, so nothing is torn
        // down.
        if (session.cancelPendingTurnId != this.turnId) {
            return Unit
        }
        // Cleared before closing, so cancelPendingTurnId no longer matches this turn once the
        // socket closes.
        session.clearCancelPending()
        // timeout_ms repeats the 2000 ms used by the delay above, so the two values must change
        // together.
        session.telemetry.trackEvent(
            "client.turn_cancel_timeout", 
            session.clientName, 
            session.accountId, 
            session.deviceKey, 
            HashCombiner.merge(
                mapOf("turn_id" to this.turnId, "timeout_ms" to 2000L),
                session.buildTelemetryMap(session.telemetryContext)
            )
        )
        session.closeSocket("turn_cancel_timeout")
        // While capture is still running the UI shows recording. Otherwise it shows offline or
        // connecting, depending on network quality.
        if (session.captureState == CaptureState.CAPTURING) {
            session.previewState = PreviewState.RECORDING
            session.statusMessage = "切换超时，正在重建连接；松开后自动发送。"
        } else {
            val quality = session.networkStatus.quality
            session.previewState = if (quality == NetworkQuality.OFFLINE) PreviewState.OFFLINE else PreviewState.CONNECTING
            session.statusMessage = if (quality == NetworkQuality.OFFLINE) {
                "网络已断开，本轮语音已缓存；恢复网络后自动发送。"
            } else {
                "切换超时，正在重建连接并发送本轮语音。"
            }
        }
        session.lastEvent = "TURN_CANCEL_TIMEOUT"
        session.publishState()
        // Reconnects only when signed in, not offline and with no buffered turn already submitted
        // over HTTP.
        if (session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
            label = 2
            if (session.tryRestore(true, "turn_cancel_timeout", this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return TurnCancelTimeout(session, turnId, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as TurnCancelTimeout).invokeSuspend(Unit)
    }
}
