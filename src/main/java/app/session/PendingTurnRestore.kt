/*
 * Flushes the buffered turn when the socket is already connected. Otherwise it starts a session
 * with the reason pending_turn_restore.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

class PendingTurnRestore(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (session.socketConnected) {
            session.flushBufferedTurnIfPossible()
        } else {
            session.startSession(true, "pending_turn_restore")
        }
        return Unit
    }
}
