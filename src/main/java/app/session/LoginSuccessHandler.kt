package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Runs after a login succeeds. It resets retry state, reloads the auth session, republishes UI
 * state and, when conditions allow, restores the connection.
 */
class LoginSuccessHandler(
    private val session: VoiceInputSession,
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
            session.telemetry.track(
                "client.auth_state_changed", 
                session.clientName, 
                session.accountId, 
                session.deviceKey, 
                mapOf("event" to "login_success")
            )
            // A pending-turn job started before login is cancelled and dropped, so it cannot run
            // against the new auth state.
            session.pendingTurnJob?.cancel()
            session.pendingTurnJob = null
            // The 409 counter restarts here, so the next conflict in SocketFailureHandler again
            // waits 350 ms.
            session.attemptCount = 0
            // Reloaded before the state is published, since the restore condition below reads
            // authSession.
            session.authSession = session.authRepository.loadSession()
            session.previewState = if (session.isPreviewReady()) PreviewState.PREVIEW_READY else session.computeSocketState()
            session.statusMessage = session.buildStatusMessage()
            session.lastEvent = null
            session.publishState()
            // Restores only when enabled, signed in, not offline and with no buffered turn already
            // submitted over HTTP.
            if (session.enabled && session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
                label = 1
                if (session.tryRestore(true, "auth_login_success", this) == coroutine_suspended) {
                    return coroutine_suspended
                }
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return LoginSuccessHandler(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as LoginSuccessHandler).invokeSuspend(Unit)
    }
}
