package app.session;

import app.storage.DeviceBinder;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import network.ClientSecurityHeaders;

/**
 * Keeps connect's token, url, deviceId, region, config and request across suspension. Resuming
 * calls connect with three nulls, relying on these fields and state.
 */
public final class SessionConnectContinuation extends ContinuationImpl {

    public Object result;

    public int state;

    public VoiceInputSession session;

    public String token;

    public String url;

    public String deviceId;

    public String region;

    public ClientSecurityHeaders config;

    public DeviceBinder request;

    public final VoiceInputSession owner;

    public SessionConnectContinuation(VoiceInputSession owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit marks the call as a resumption
        this.state |= 0x80000000;
        Object next = owner.connect(null, null, null, this);
        return next;
    }
}
