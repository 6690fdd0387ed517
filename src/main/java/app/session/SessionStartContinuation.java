/*
 * Holds startSession's isRetry flag, tag and reason, plus result and state, across suspension.
 * invokeSuspend saves the resumed value, flags state and re-enters owner.startSession with false
 * and null in place of its arguments.
 */
package app.session;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SessionStartContinuation extends ContinuationImpl {

    public Object result;
    public int state;
    public VoiceInputSession session;
    public boolean isRetry;
    public String tag;
    public String reason;

    public final VoiceInputSession owner;

    public SessionStartContinuation(VoiceInputSession owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // sign bit marks the call as a resumption
        this.state |= 0x80000000;
        return owner.startSession(false, null, this);
    }
}
