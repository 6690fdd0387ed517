package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Restores with the "buffered_retry_reset" reason without checking auth or network first, unlike
 * LoginSuccessHandler or ImeOpenedHandler.
 */
class BufferedRetryReset(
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
            // label 1 marks the resume point after tryRestore. On resumption the coroutine only
            // rethrows a failure or returns Unit.
            label = 1
            if (session.tryRestore(true, "buffered_retry_reset", this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return BufferedRetryReset(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as BufferedRetryReset).invokeSuspend(Unit)
    }
}
