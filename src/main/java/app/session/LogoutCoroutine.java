/*
 * Runs the logout sequence for a VoiceInputSession as a coroutine body that never suspends. It
 * logs an auth_state_changed event and cancels and nulls three session jobs. It then clears the
 * stored auth session, resets turn fields and closes the socket. Last, it reloads authSession,
 * picks the preview state and message from hasVisiblePreview, and publishes.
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
import kotlinx.coroutines.Job;
import kotlin.collections.MapsKt;

public final class LogoutCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final VoiceInputSession session;

    public LogoutCoroutine(VoiceInputSession session, Continuation completion) {
        super(2, completion);
        this.session = session;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new LogoutCoroutine(session, completion);
    }

    @Override
    public final Object invoke(Object scope, Object obj) {
        // create returns a fresh LogoutCoroutine bound to the same session, so each invoke runs
        // the logout on a new instance, entered with Unit.
        Object outcome = ((LogoutCoroutine) create((CoroutineScope) scope, (Continuation) obj)).invokeSuspend(Unit.INSTANCE);
        return outcome;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        VoiceInputSession voiceInputSession = session;
        voiceInputSession.telemetry.logInfo("client.auth_state_changed", voiceInputSession.deviceId, voiceInputSession.sessionId, voiceInputSession.sessionTraceId, MapsKt.mapOf(new Pair("event", "logout")));
        // pendingTurnJob, idleDisconnectJob and readyTimeoutJob are each cancelled if present and
        // then set to null, so later readers of these fields find no pending job.
        Job expireJob = voiceInputSession.pendingTurnJob;
        if (expireJob != null) {
            expireJob.cancel(null);
        }
        voiceInputSession.pendingTurnJob = null;
        voiceInputSession.cancelIdleDisconnect();
        voiceInputSession.clearCancelPending();
        Job closeJob = voiceInputSession.idleDisconnectJob;
        if (closeJob != null) {
            closeJob.cancel(null);
        }
        voiceInputSession.idleDisconnectJob = null;
        Job preconnectJob = voiceInputSession.readyTimeoutJob;
        if (preconnectJob != null) {
            preconnectJob.cancel(null);
        }
        voiceInputSession.readyTimeoutJob = null;
        // The token store is cleared before authSession is read again from authStore.
        voiceInputSession.authStore.clearSession();
        // Turn tracking is reset before the socket closes: no expected turn id, an empty live
        // transcription and a zero conflict count.
        voiceInputSession.expectedTurnId = null;
        voiceInputSession.liveTranscription = "";
        voiceInputSession.sessionConflictCount = 0;
        voiceInputSession.closeSocket("auth_logout");
        voiceInputSession.setPreviewOwnedLocally(true);
        voiceInputSession.authSession = voiceInputSession.authStore.loadSession();
        // A visible preview stays ready and the message says it can still be committed or cleared,
        // asking for a new login for voice; otherwise the state is idle with a prompt to log in
        // from settings.
        voiceInputSession.previewState = voiceInputSession.hasVisiblePreview() ? PreviewState.PREVIEW_READY : PreviewState.IDLE;
        voiceInputSession.phaseMessage = voiceInputSession.hasVisiblePreview() ? "当前预览仍可上屏或清空；如需继续语音，请重新登录。" : "请先在设置页登录";
        voiceInputSession.errorCode = null;
        // publishState runs last so the published state carries the cleared error code, the new
        // preview state and the message together.
        voiceInputSession.publishState();
        return Unit.INSTANCE;
    }
}
