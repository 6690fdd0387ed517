package app.session;

import java.util.LinkedHashMap;

import collections.MapUtils;
import continuation.Continuation;
import core.FileUtilsKt;
import core.Pair;
import core.Unit;
import coroutine.SuspendLambda;
import functions.Function2;
import intrinsics.CoroutineSingletons;
import jobs.CoroutineScope;
import app.common.FieldMaps;
import app.log.Telemetry;
import text.StringUtils;

public final class SocketClosedCoroutine extends SuspendLambda implements Function2 {

    public final VoiceInputSession session;
    public final int code;
    public final String reason;

    public SocketClosedCoroutine(VoiceInputSession session, int code, String reason, Continuation completion) {
        super(completion);
        this.session = session;
        this.code = code;
        this.reason = reason;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new SocketClosedCoroutine(session, code, reason, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Continuation completion = (Continuation) obj;
        return ((SocketClosedCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.a);
    }

    @Override
    public final Object invokeSuspend(Object outerResult) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FileUtilsKt.throwOnFailure(outerResult);
        VoiceInputSession voiceInputSession = session;
        Telemetry telemetry = voiceInputSession.telemetry;
        String sessionId = voiceInputSession.socketSessionId;
        String turnId = voiceInputSession.socketTurnId;
        int code = this.code;
        Pair codeEntry = new Pair("code", Integer.valueOf(code));
        String closeReason = this.reason;
        // A blank reason is logged as "empty", and the user message then drops the reason suffix.
        String reasonLabel = StringUtils.isBlank(closeReason) ? "empty" : closeReason;
        // The code and reason entries come first, followed by the entries from buildTelemetryMap.
        LinkedHashMap map = MapUtils.merge(FieldMaps.mapOfPairs(codeEntry, new Pair("reason", reasonLabel)), voiceInputSession.buildTelemetryMap(voiceInputSession.onUploadStartTimeout));
        // Logged before closeSocketWithReason, so the ids read above are those from before the
        // close.
        telemetry.logWarning("client.socket_closed_callback", voiceInputSession.deviceId, sessionId, turnId, map);
        String message = StringUtils.isBlank(closeReason) ? "连接已关闭。" : "连接已关闭: ".concat(closeReason);
        VoiceInputSession.closeSocketWithReason(session, message, Integer.valueOf(code), 0L, null, false, 56);
        return Unit.a;
    }
}
