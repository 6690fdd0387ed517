package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits delayMs, then expires the pending turn.
 */
class DelayedSessionAction(
    private val delayMs: Long,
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
            // label is set before the delay so that resuming after the wait falls through to
            // expirePendingTurn.
            label = 1
            if (delay(delayMs, this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // Reached whether delay returned at once or resumed later. If the job is cancelled during
        // the wait, throwOnFailure throws and this line never runs.
        session.expirePendingTurn()
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return DelayedSessionAction(delayMs, session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as DelayedSessionAction).invokeSuspend(Unit)
    }
}
