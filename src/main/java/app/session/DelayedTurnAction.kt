package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits delayMs, then reports an upload-start timeout for the turn captured in turnInfo.
 */
class DelayedTurnAction(
    private val delayMs: Long,
    private val session: VoiceInputSession,
    private val turnInfo: BufferedAudioTurn,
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
            // If the job is cancelled during the wait, the resumption throws at throwOnFailure and
            // no timeout is reported.
            label = 1
            if (delay(delayMs, this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // Passes the turnId captured at creation, not whatever turn the session holds by the time
        // the delay ends.
        session.onUploadStartTimeout(this.turnInfo.turnId)
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return DelayedTurnAction(delayMs, session, turnInfo, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as DelayedTurnAction).invokeSuspend(Unit)
    }
}
