/*
 * Restarts the session, passing true and the reason buffered_retry_reset, each time this suspend
 * function runs.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

class BufferedRetryReset(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        session.startSession(true, "buffered_retry_reset")
        return Unit
    }
}
