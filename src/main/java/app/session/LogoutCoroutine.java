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
import jobs.CoroutineUtils;
import jobs.JobHandle;
import app.common.FieldMaps;

public final class LogoutCoroutine extends SuspendLambda implements Function2 {

    public final VoiceInputSession session;

    public LogoutCoroutine(VoiceInputSession session, Continuation completion) {
        super(completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LogoutCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        Object outcome = ((LogoutCoroutine) create((CoroutineScope) scope, (Continuation) obj)).invokeSuspend(Unit.a);
        return outcome;
    }

    /**
     * Logs the logout before any teardown, using socketSessionId and socketTurnId as they stand at
     * that point.
     */
    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        FileUtilsKt.throwOnFailure(result);
        VoiceInputSession voiceInputSession = session;
        String sessionId = voiceInputSession.socketSessionId;
        String turnId = voiceInputSession.socketTurnId;
        Map map = FieldMaps.mapOfPair(new Pair("event", "logout"));
        voiceInputSession.telemetry.logEvent("client.auth_state_changed", voiceInputSession.deviceId, sessionId, turnId, map);
        // Each job is cancelled and then nulled, so a repeated logout finds null and skips the
        // cancel.
        JobHandle expireJob = voiceInputSession.expirePendingTurn;
        if (expireJob != null) {
            CoroutineUtils.cancel(expireJob);
        }
        voiceInputSession.expirePendingTurn = null;
        voiceInputSession.cancelPrewarmJob();
        voiceInputSession.clearCancelPending();
        JobHandle closeJob = voiceInputSession.closeSocketJob;
        if (closeJob != null) {
            CoroutineUtils.cancel(closeJob);
        }
        voiceInputSession.closeSocketJob = null;
        JobHandle preconnectJob = voiceInputSession.preconnectTimeoutJob;
        if (preconnectJob != null) {
            CoroutineUtils.cancel(preconnectJob);
        }
        voiceInputSession.preconnectTimeoutJob = null;
        // The token store is cleared before authSession is read again from authRepository.
        voiceInputSession.tokenStore.clear();
        voiceInputSession.pendingTurnId = null;
        voiceInputSession.pendingText = "";
        voiceInputSession.attemptCount = 0;
        voiceInputSession.closeSocket("auth_logout");
        voiceInputSession.previewOwnedLocally(true);
        voiceInputSession.authSession = voiceInputSession.authRepository.loadSession();
        // If buffered HTTP text was submitted, the preview stays ready and the message says it can
        // still be committed or cleared, asking for a new login for voice; otherwise the state is
        // idle with a prompt to log in from settings.
        voiceInputSession.previewState = voiceInputSession.bufferedHttpSubmitted() ? PreviewState.PREVIEW_READY : PreviewState.IDLE;
        voiceInputSession.phaseMessage = voiceInputSession.bufferedHttpSubmitted() ? "当前预览仍可上屏或清空；如需继续语音，请重新登录。" : "请先在设置页登录";
        voiceInputSession.telemetryMap = null;
        voiceInputSession.publishState();
        return Unit.a;
    }
}
