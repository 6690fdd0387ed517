package app.session

import kotlinx.coroutines.CoroutineScope

/**
 * Logs a socket failure callback, then picks a recovery path by status code. A null statusCode
 * takes the generic close path.
 */
class SocketFailureHandler(
    private val session: VoiceInputSession,
    private val message: String,
    private val statusCode: Int?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The failure details are merged with the shared telemetry context before logging.
        val m = mapOf("message_text" to message, "status_code" to statusCode) +
            session.buildTelemetryMap(session.currentAudioTurn)
        session.telemetry.logWarn(
            "client.socket_failure_callback", 
            session.deviceId, 
            session.sessionId, 
            session.sessionTraceId, 
            m
        )
        // Auth failures (401, 403) refresh the token instead of closing with a retry delay.
        if (statusCode == 401 || statusCode == 403) {
            if (session.refreshAccessToken(message) != null) {
                // The next socket opens at once with the new token.
                session.closeSocket("auth_refreshed")
                session.startSession(true, "auth_refreshed")
            } else {
                session.closeSocketWithReason("登录状态刷新失败，正在稍后重试。", statusCode, code = "AUTH_REFRESH_FAILED")
            }
        } else if (statusCode == 409) {
            // sessionConflictCount grows with each 409 until a login resets it to 0. For example, the
            // first conflict gives attempt 1 and 350 ms, and the second gives attempt 2 and
            // 2000 ms.
            val i = session.sessionConflictCount + 1
            session.sessionConflictCount = i
            // The first conflict reconnects quickly, later ones back off.
            val j = if (i > 1) 2000L else 350L
            val m2 = mapOf("attempt" to i, "reconnect_delay_ms" to j) +
                session.buildTelemetryMap(session.currentAudioTurn)
            session.telemetry.logWarn(
                "client.session_conflict_reset", 
                session.deviceId, 
                session.sessionId, 
                session.sessionTraceId, 
                m2
            )
            // sessionConflict marks this close as a device-session conflict that uses the
            // delay chosen above.
            session.closeSocketWithReason("设备会话恢复中，正在自动重试。", null, delayMs = j, code = "SESSION_409_DEVICE_BUSY", sessionConflict = true)
        } else if (statusCode == 429) {
            // A 429 waits a fixed 30000 ms (30 s) regardless of sessionConflictCount.
            session.closeSocketWithReason("连接过于频繁，正在稍后自动重试。", null, delayMs = 30000L, code = "RATE_429_WS_LIMIT")
        } else {
            // Any other code, or none, closes with no delay or code and appends the raw
            // message.
            session.closeSocketWithReason("连接失败: " + message, null)
        }
        return Unit
    }
}
