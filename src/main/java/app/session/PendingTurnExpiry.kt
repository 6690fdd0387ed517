/*
 * A suspend function object that VoiceInputSession launches as pendingTurnJob. If it fires after
 * an upload began, it changes nothing, because expirePendingTurn returns early for such a turn.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits delayMs, then expires the pending turn.
 */
class PendingTurnExpiry(
    private val delayMs: Long,
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // If the job is cancelled during the wait, delay throws and this line never runs.
        delay(delayMs)
        session.expirePendingTurn()
        return Unit
    }
}
