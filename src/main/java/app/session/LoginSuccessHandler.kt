/*
 * Reacts to a login by logging it, dropping any pending turn job and the conflict count, reloading
 * the auth session and republishing state. It then restarts the session if imeVisible is set and
 * the other start conditions hold.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

class LoginSuccessHandler(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        session.telemetry.logInfo(
            "client.auth_state_changed", 
            session.deviceId, 
            session.sessionId, 
            session.sessionTraceId, 
            mapOf("event" to "login_success")
        )
        session.pendingTurnJob?.cancel()
        session.pendingTurnJob = null
        // Back at 0, the next 409 in SocketFailureHandler gets the short 350 ms first-attempt
        // delay again.
        session.sessionConflictCount = 0
        session.authSession = session.authStore.loadSession()
        session.previewState = if (session.hasVisiblePreview()) PreviewState.PREVIEW_READY else session.computeSocketState()
        session.phaseMessage = session.buildStatusMessage()
        session.errorCode = null
        session.publishState()
        // Unlike ImeOpenedHandler, this also requires imeVisible.
        if (session.imeVisible && session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
            session.startSession(true, "auth_login_success")
        }
        return Unit
    }
}
