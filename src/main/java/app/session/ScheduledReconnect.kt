package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits delayMs, then always attempts a restore with the "scheduled_reconnect" reason.
 */
class ScheduledReconnect(
    private val delayMs: Long,
    private val session: VoiceInputSession,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        if (label != 0) {
            // label 1 resumes after the delay and falls through to the restore. label 2 resumes
            // after tryRestore and returns.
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
            if (delay(delayMs, this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // Set before the call so that a suspension in tryRestore does not resume into the label 1
        // path and restore a second time.
        this.label = 2
        if (session.tryRestore(true, "scheduled_reconnect", this) == coroutine_suspended) {
            return coroutine_suspended
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ScheduledReconnect(delayMs, session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as ScheduledReconnect).invokeSuspend(Unit)
    }
}
