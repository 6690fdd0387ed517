package app.session

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * When the input method opens, retries any pending turn restore and then reconnects if signed in
 * and online.
 */
class ImeOpenedHandler(
    private val session: VoiceInputSession,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        // label 1 resumes after retryPendingTurnRestore and continues to the restore check. label
        // 2 resumes after tryRestore and ends.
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
            // A failed integrity check ends the coroutine before any retry or restore.
            if (!session.checkIntegrity()) {
                return Unit
            }
            label = 1
            if (session.retryPendingTurnRestore(this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        // Skipped when signed out, offline, or when bufferedHttpSubmitted is set.
        if (session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
            label = 2
            if (session.tryRestore(true, "ime_opened", this) == coroutine_suspended) {
                return coroutine_suspended
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return ImeOpenedHandler(session, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as ImeOpenedHandler).invokeSuspend(Unit)
    }
}
