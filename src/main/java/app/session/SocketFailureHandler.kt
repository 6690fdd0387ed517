package app.session

import app.common.HashCombiner
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

/**
 * Logs a socket failure callback, then picks a recovery path by status code. A null statusCode
 * takes the generic close path.
 */
class SocketFailureHandler(
    private val session: VoiceInputSession,
    private val message: String,
    private val statusCode: Int?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    private var label = 0

    public override fun invokeSuspend(obj: Any?): Any? {
        val coroutine_suspended = COROUTINE_SUSPENDED
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
            ResultKt.throwOnFailure(obj)
        } else {
            ResultKt.throwOnFailure(obj)
            // The failure details are merged with the shared telemetry context before logging.
            val m = HashCombiner.merge(
                mapOf("message_text" to message, "status_code" to statusCode),
                session.buildTelemetryMap(session.telemetryContext)
            )
            session.telemetry.trackEvent(
                "client.socket_failure_callback", 
                session.clientName, 
                session.accountId, 
                session.deviceKey, 
                m
            )
            // Auth failures (401, 403) refresh the token instead of closing with a retry delay.
            if (statusCode == 401 || statusCode == 403) {
                label = 1
                if (session.refreshAuthTokenCoroutine(message, this) == coroutine_suspended) {
                    return coroutine_suspended
                }
            } else if (statusCode == 409) {
                // attemptCount grows with each 409 until a login resets it to 0. For example, the
                // first conflict gives attempt 1 and 350 ms, and the second gives attempt 2 and
                // 2000 ms.
                val i = session.attemptCount + 1
                session.attemptCount = i
                // The first conflict reconnects quickly, later ones back off.
                val j = if (i > 1) 2000L else 350L
                val m2 = HashCombiner.merge(
                    mapOf("attempt" to i, "reconnect_delay_ms" to j),
                    session.buildTelemetryMap(session.telemetryContext)
                )
                session.telemetry.trackEvent(
                    "client.session_conflict_reset", 
                    session.clientName, 
                    session.accountId, 
                    session.deviceKey, 
                    m2
                )
                // sessionConflict marks this close as a device-session conflict that uses the
                // delay chosen above.
                session.closeSocketWithReason("设备会话恢复中，正在自动重试。", null, delayMs = j, code = "SESSION_409_DEVICE_BUSY", sessionConflict = true)
            } else if (statusCode == 429) {
                // A 429 waits a fixed 30000 ms (30 s) regardless of attemptCount.
                session.closeSocketWithReason("连接过于频繁，正在稍后自动重试。", null, delayMs = 30000L, code = "RATE_429_WS_LIMIT")
            } else {
                // Any other code, or none, closes with no delay or code and appends the raw
                // message.
                session.closeSocketWithReason("连接失败: " + message, null)
            }
        }
        return Unit
    }

    public override fun create(obj: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SocketFailureHandler(session, message, statusCode, completion as Continuation<Any?>)
    }

    public override fun invoke(coroutineScope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        return (create(coroutineScope as Any, continuation as Continuation<*>) as SocketFailureHandler).invokeSuspend(Unit)
    }
}
