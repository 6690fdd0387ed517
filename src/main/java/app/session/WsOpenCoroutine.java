/*
 * Handles the socket open acknowledgement for a VoiceInputSession in one step that never suspends.
 * It cancels the idle disconnect and marks the connection CONNECTING. It asks speechSession to
 * prepare with the prewarm trigger and the current input and output languages. Then it sets the
 * preparing message, publishes the state and logs client.ws_open_ack.
 */
package app.session;

import java.util.Map;

import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScope;
import kotlin.collections.MapsKt;

public final class WsOpenCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VoiceInputSession session;

    public WsOpenCoroutine(VoiceInputSession session, Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        WsOpenCoroutine coroutine = new WsOpenCoroutine(session, completion);
        return coroutine;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        // invoke runs the body on a fresh instance from create, bound to the same session, with
        // Unit as the incoming result.
        WsOpenCoroutine coroutine = (WsOpenCoroutine) create((CoroutineScope) value, (Continuation) completion);
        return coroutine.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object value) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(value);
        VoiceInputSession voiceInputSession = session;
        voiceInputSession.cancelIdleDisconnect();
        voiceInputSession.connectionState = ConnectionState.CONNECTING; // 更新应用当前连接状态
        voiceInputSession.speechSession.prepareSession(voiceInputSession.resolvePrewarmTrigger(), voiceInputSession.currentInputLanguage, voiceInputSession.currentOutputLanguage);
        voiceInputSession.phaseMessage = "连接已建立，正在准备本轮语音。";
        voiceInputSession.publishState();
        // resolvePrewarmTrigger is called again here for prepare_reason rather than reusing the
        // value given to prepareSession.
        voiceInputSession.telemetry.logInfo("client.ws_open_ack", voiceInputSession.deviceId, voiceInputSession.sessionId, voiceInputSession.sessionTraceId,
                MapsKt.mapOf(new Pair("prepare_reason", voiceInputSession.resolvePrewarmTrigger())));
        return Unit.INSTANCE;
    }
}
