package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Either flushes the preconnect buffer on a live connection or restores the session with the
 * "pending_turn_restore" reason.
 */
class PendingTurnRestore(
    private val session: VoiceInputSession,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        // label holds the resume point. 0 is a fresh start and 1 means tryRestore suspended and
        // has returned. Any other value is an invalid resume.
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultKt.throwOnFailure(obj)
        } else {
            ResultKt.throwOnFailure(obj)
            if (session.connected) {
                session.flushPreconnectBuffer()
            } else {
                // Set before the call so that a suspended tryRestore resumes into the label 1
                // branch.
                label = 1
                if (session.tryRestore(true, "pending_turn_restore", this) == coroutine_suspended) {
                    return coroutine_suspended
                }
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return PendingTurnRestore(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as PendingTurnRestore).invokeSuspend(Unit)
    }
}
