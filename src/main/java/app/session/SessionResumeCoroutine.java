package app.session;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;

public final class SessionResumeCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VoiceInputSession session;

    public SessionResumeCoroutine(VoiceInputSession session, Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SessionResumeCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Continuation completion = (Continuation) obj;
        return ((SessionResumeCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    /**
     * Finishes in one call with no suspension; it only asks the session to flush its buffered turn.
     * Each invocation builds a fresh instance bound to the same session.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        session.flushBufferedTurnIfPossible();
        return Unit.INSTANCE;
    }
}
