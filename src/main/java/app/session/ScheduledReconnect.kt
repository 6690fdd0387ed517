/*
 * Waits delayMs, then restarts the session. Cancelling the coroutine during the delay skips the
 * restart.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class ScheduledReconnect(
    private val delayMs: Long,
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(delayMs)
        session.startSession(true, "scheduled_reconnect")
        return Unit
    }
}
