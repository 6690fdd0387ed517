package app.session;

import continuation.Continuation;
import core.FileUtilsKt;
import core.Unit;
import coroutine.SuspendLambda;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import jobs.CoroutineScope;

public final class SessionResumeCoroutine extends SuspendLambda implements Function2 {

    public final VoiceInputSession session;

    public SessionResumeCoroutine(VoiceInputSession session, Continuation completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SessionResumeCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Continuation completion = (Continuation) obj;
        return ((SessionResumeCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.a);
    }

    /**
     * Finishes in one call with no suspension; it only hands the session to flushPreconnectBuffer.
     * Each invocation builds a fresh instance bound to the same session.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FileUtilsKt.throwOnFailure(result);
        VoiceInputSession.flushPreconnectBuffer(session);
        return Unit.a;
    }
}
