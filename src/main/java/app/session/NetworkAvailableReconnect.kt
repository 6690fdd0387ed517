/*
 * A suspend function object that NetworkStatusCollector launches when connectivity returns. It
 * ignores its scope argument and returns as soon as startSession does.
 */
package app.session

import kotlinx.coroutines.CoroutineScope

/**
 * Always attempts a restore with the "network_available" reason, passing false as the first
 * argument where the other restore paths pass true.
 */
class NetworkAvailableReconnect(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        session.startSession(false, "network_available")
        return Unit
    }
}
