package app.session

import app.callbacks.SessionCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Collects the network monitor's dispatcher for the coroutine's lifetime and handles each value
 * with SessionCallback(22, session).
 */
class SuspendDispatch(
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
            // A resumption without failure cannot happen here, so it throws
            // KotlinNothingValueException.
            throw KotlinNothingValueException()
        }
        ResultKt.throwOnFailure(obj)
        this.label = 1
        session.networkMonitor.scheduler.dispatcher.collect(SessionCallback(22, session), this)
        // Always reports suspension. The coroutine ends only by cancellation or by a failure
        // during collection.
        return coroutine_suspended
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SuspendDispatch(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        (create(coroutineScope as Any, continuation as Continuation<*>) as SuspendDispatch).invokeSuspend(Unit)
        // The collection never completes normally, so the call always reports suspension.
        return COROUTINE_SUSPENDED
    }
}
