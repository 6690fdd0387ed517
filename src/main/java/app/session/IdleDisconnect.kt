package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Closes an idle socket after bufferedTimeoutMs if the session still allows prewarming. reason is
 * used only in telemetry.
 */
class IdleDisconnect(
    private val session: VoiceInputSession,
    private val reason: String,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultKt.throwOnFailure(obj)
        } else {
            ResultKt.throwOnFailure(obj)
            // The wait length is read once at start. The telemetry below reads bufferedTimeoutMs
            // again, so it can differ from the actual wait.
            val j = session.bufferedTimeoutMs
            label = 1
            if (delay(j, this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // Re-checked after the wait because state may have changed while suspended. If prewarming
        // is no longer allowed, the socket stays open.
        if (!session.canPrewarm()) {
            return Unit
        }
        session.telemetry.track(
            "client.idle_disconnect", 
            session.clientName, 
            session.accountId, 
            session.deviceKey, 
            mapOf(
                "reason" to this.reason,
                "idle_keepalive_ms" to session.bufferedTimeoutMs,
                "transport_mode" to session.transportMode
            )
        )
        session.closeSocket("idle_keepalive")
        // A ready preview keeps PREVIEW_READY, so the user can still commit or clear it after the
        // disconnect.
        session.previewState = if (session.isPreviewReady()) PreviewState.PREVIEW_READY else session.computeSocketState()
        session.statusMessage = if (session.isPreviewReady()) "已断开空闲连接；当前预览仍可上屏或清空。" else session.buildStatusMessage()
        session.lastEvent = null
        session.publishState()
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return IdleDisconnect(session, reason, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as IdleDisconnect).invokeSuspend(Unit)
    }
}
