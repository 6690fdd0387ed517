/*
 * Carries message and session across suspension of owner.active. Resuming saves the value in
 * result, flags state and re-enters active with null in place of its argument.
 */
package app.session;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionStepContinuation extends ContinuationImpl {

    public final VoiceInputSession owner;
    public VoiceInputSession session;
    public String message;
    public int state;
    public Object result;

    /**
     * The session argument is stored as owner; the session field starts null.
     */
    public SessionStepContinuation(VoiceInputSession session, ContinuationImpl completion) {
        super(completion);
        this.owner = session;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // sign bit marks the call as a resumption
        this.state |= 0x80000000;
        Object next = owner.active(null, this);
        return next;
    }
}
