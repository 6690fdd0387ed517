/*
 * Retries the session's pending turn restore each time it runs, and does nothing else.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

class PendingFlush(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        session.retryPendingTurnRestore()
        return Unit
    }
}
