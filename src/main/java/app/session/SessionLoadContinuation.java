package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resumption calls owner's refreshAccessToken with a null argument.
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
        Object next = owner.refreshAccessToken(null, this);
        return next;
    }
}
