/*
 * Handles a socket-closed callback for a VoiceInputSession in one step that never suspends,
 * holding the close code and reason. It logs a warning with the code, a reason label and the
 * session's telemetry map for the current audio turn. It then builds a user message and passes it
 * with the code to closeSocketWithReason.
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
import app.log.Telemetry;
import kotlin.text.StringsKt;

public final class SocketClosedCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VoiceInputSession session;
    public final int code;
    public final String reason;

    public SocketClosedCoroutine(VoiceInputSession session, int code, String reason, Continuation completion) {
        super(2, completion);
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
        return ((SocketClosedCoroutine) create((CoroutineScope) scope, completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object outerResult) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(outerResult);
        VoiceInputSession voiceInputSession = session;
        Telemetry telemetry = voiceInputSession.telemetry;
        String sessionId = voiceInputSession.sessionId;
        String turnId = voiceInputSession.sessionTraceId;
        int code = this.code;
        Pair codeEntry = new Pair("code", Integer.valueOf(code));
        String closeReason = this.reason;
        // A blank or whitespace-only reason is logged as "empty"; e.g. code 1006 with reason ""
        // logs reason=empty.
        String reasonLabel = StringsKt.isBlank(closeReason) ? "empty" : closeReason;
        // MapsKt.plus lets entries from buildTelemetryMap replace the "code" or "reason" entries
        // if it returns the same keys.
        Map map = MapsKt.plus(MapsKt.mapOf(codeEntry, new Pair("reason", reasonLabel)), voiceInputSession.buildTelemetryMap(voiceInputSession.currentAudioTurn));
        telemetry.logWarn("client.socket_closed_callback", voiceInputSession.deviceId, sessionId, turnId, map);
        // A blank reason gives the bare closed message; otherwise the reason is appended after a
        // colon, e.g. "timeout" yields "连接已关闭: timeout".
        String message = StringsKt.isBlank(closeReason) ? "连接已关闭。" : "连接已关闭: ".concat(closeReason);
        // The code is boxed for closeSocketWithReason; the other three arguments are fixed at 0L,
        // null and false on this path.
        session.closeSocketWithReason(message, Integer.valueOf(code), 0L, null, false);
        return Unit.INSTANCE;
    }
}
