/*
 * Reacts to a degraded stream on a VoiceInputSession in a single step that never suspends. It sets
 * phaseMessage to a notice that this turn's voice is cached and will be resent after release. It
 * then publishes the state and logs a client.stream_degraded warning with an empty field map.
 */
package app.session;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.MapsKt;

public final class StreamDegradedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VoiceInputSession session;

    public StreamDegradedCoroutine(VoiceInputSession session, Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new StreamDegradedCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Continuation completion = (Continuation) obj;
        return ((StreamDegradedCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outerResult) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(outerResult);
        VoiceInputSession voiceInputSession = session;
        voiceInputSession.phaseMessage = "连接波动，已缓存本轮语音，松开后自动补发。";
        // Publishing comes before the warning is logged, so the new message is already out even if
        // the telemetry call throws.
        voiceInputSession.publishState();
        voiceInputSession.telemetry.logWarn("client.stream_degraded", voiceInputSession.deviceId, voiceInputSession.sessionId, voiceInputSession.sessionTraceId, MapsKt.emptyMap());
        return Unit.INSTANCE;
    }
}
