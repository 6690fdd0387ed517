package app.session;

import app.storage.DeviceBinder;
import app.storage.StoredAuthSession;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds storedSession and request across suspension of refreshAccessToken. Resuming calls it again
 * with null, relying on these fields and state.
 */
public final class SessionStateContinuation extends ContinuationImpl {
    public VoiceInputSession session;
    public StoredAuthSession storedSession;
    public DeviceBinder request;
    public Object result;
    public final VoiceInputSession owner;
    public int state;

    public SessionStateContinuation(VoiceInputSession owner, ContinuationImpl completion) {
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
