package app.session;

import continuation.Continuation;
import core.FileUtilsKt;
import core.Unit;
import coroutine.SuspendLambda;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import jobs.CoroutineScope;
import app.log.Telemetry;

public final class StreamDegradedCoroutine extends SuspendLambda implements Function2 {

    public final VoiceInputSession session;

    public StreamDegradedCoroutine(VoiceInputSession session, Continuation completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new StreamDegradedCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Continuation completion = (Continuation) obj;
        return ((StreamDegradedCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.a);
    }

    /**
     * Finishes in one call with no suspension: it tells the user that this turn's audio is cached
     * and will be resent on release, publishes that, then logs client.stream_degraded.
     */
    @Override
    public final Object invokeSuspend(Object outerResult) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FileUtilsKt.throwOnFailure(outerResult);
        VoiceInputSession voiceInputSession = session;
        // Set before publishState so the published state carries this message.
        voiceInputSession.phaseMessage = "连接波动，已缓存本轮语音，松开后自动补发。";
        voiceInputSession.publishState();
        String sessionId = voiceInputSession.socketSessionId;
        String turnId = voiceInputSession.socketTurnId;
        Telemetry.logWithDefaults(voiceInputSession.telemetry, "client.stream_degraded", voiceInputSession.deviceId, sessionId, turnId, null, 16);
        return Unit.a;
    }
}
