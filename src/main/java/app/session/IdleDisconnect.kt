package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Closes an idle socket after idleKeepaliveMs if the session still allows prewarming. reason is
 * used only in telemetry.
 */
class IdleDisconnect(
    private val session: VoiceInputSession,
    private val reason: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The wait length is read once at start. The telemetry below reads idleKeepaliveMs
        // again, so it can differ from the actual wait.
        delay(session.idleKeepaliveMs)
        // Re-checked after the wait because state may have changed while suspended. If prewarming
        // is no longer allowed, the socket stays open.
        if (!session.canPrewarm()) {
            return Unit
        }
        session.telemetry.logInfo(
            "client.idle_disconnect", 
            session.deviceId, 
            session.sessionId, 
            session.sessionTraceId, 
            mapOf(
                "reason" to this.reason,
                "idle_keepalive_ms" to session.idleKeepaliveMs,
                "transport_mode" to session.transportMode
            )
        )
        session.closeSocket("idle_keepalive")
        // A ready preview keeps PREVIEW_READY, so the user can still commit or clear it after the
        // disconnect.
        session.previewState = if (session.hasVisiblePreview()) PreviewState.PREVIEW_READY else session.computeSocketState()
        session.phaseMessage = if (session.hasVisiblePreview()) "已断开空闲连接；当前预览仍可上屏或清空。" else session.buildStatusMessage()
        session.errorCode = null
        session.publishState()
        return Unit
    }
}
