package app.session;

import coroutine.ContinuationImpl;

/**
 * Resumption goes through the static refreshAuthTokenCoroutine with owner and a null argument
 * rather than an instance call.
 */
public final class SessionLoadContinuation extends ContinuationImpl {

    public Object result;
    public int state;
    public VoiceInputSession session;

    public final VoiceInputSession owner;

    public SessionLoadContinuation(VoiceInputSession owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit marks the call as a resumption
        this.state |= 0x80000000;
        Object next = VoiceInputSession.refreshAuthTokenCoroutine(owner, null, this);
        return next;
    }
}
