/*
 * Stops on a failed integrity check; otherwise retries the pending turn restore and may restart
 * the session.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

class ImeOpenedHandler(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (!session.evaluateIntegrity(null)) {
            return Unit
        }
        session.retryPendingTurnRestore()
        // Needs an auth session, a network that isn't offline and no buffered HTTP submission.
        if (session.authSession != null && session.networkStatus.quality != NetworkQuality.OFFLINE && !session.bufferedHttpSubmitted) {
            session.startSession(true, "ime_opened")
        }
        return Unit
    }
}
