package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Always attempts a restore with the "network_available" reason, passing false as the first
 * argument where the other restore paths pass true.
 */
class NetworkAvailableWait(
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
            // label must be 1 before tryRestore runs. Resuming after a suspension then returns
            // Unit instead of restoring a second time.
            label = 1
            if (session.tryRestore(false, "network_available", this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return NetworkAvailableWait(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as NetworkAvailableWait).invokeSuspend(Unit)
    }
}
