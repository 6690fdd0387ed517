package app.session;

import java.util.Map;

import continuation.Continuation;
import core.FileUtilsKt;
import core.Pair;
import core.Unit;
import coroutine.SuspendLambda;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import jobs.CoroutineScope;
import app.common.FieldMaps;

public final class WsOpenCoroutine extends SuspendLambda implements Function2 {

    public final VoiceInputSession session;

    public WsOpenCoroutine(VoiceInputSession session, Continuation completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        WsOpenCoroutine coroutine = new WsOpenCoroutine(session, completion);
        return coroutine;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        WsOpenCoroutine coroutine = (WsOpenCoroutine) create((CoroutineScope) value, (Continuation) completion);
        return coroutine.invokeSuspend(Unit.a);
    }

    /**
     * The prewarm job is cancelled and the state set to CONNECTING before sendPrepare is called.
     */
    @Override
    public final Object invokeSuspend(Object value) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FileUtilsKt.throwOnFailure(value);
        VoiceInputSession voiceInputSession = session;
        voiceInputSession.cancelPrewarmJob();
        voiceInputSession.connectionState = ConnectionState.CONNECTING; // 更新应用当前连接状态
        // sendPrepare gets the trigger from resolvePrewarmTrigger, language label and code.
        voiceInputSession.socket.sendPrepare(VoiceInputSession.resolvePrewarmTrigger(voiceInputSession), voiceInputSession.languageLabel, voiceInputSession.languageCode);
        voiceInputSession.phaseMessage = "连接已建立，正在准备本轮语音。";
        voiceInputSession.publishState();
        String socketSessionId = voiceInputSession.socketSessionId;
        String socketTurnId = voiceInputSession.socketTurnId;
        // resolvePrewarmTrigger is called again here, so the logged prepare_reason comes from a
        // second call rather than the value already sent.
        String triggerSource = VoiceInputSession.resolvePrewarmTrigger(voiceInputSession);
        Map map = FieldMaps.mapOfPair(new Pair("prepare_reason", triggerSource));
        voiceInputSession.telemetry.logEvent("client.ws_open_ack", voiceInputSession.deviceId, socketSessionId, socketTurnId, map);
        return Unit.a;
    }
}
