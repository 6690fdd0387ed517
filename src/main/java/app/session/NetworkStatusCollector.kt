/*
 * A suspend function object launched on the session's scope. Each snapshot updates the shared
 * session fields in place and then publishes a fresh UI state.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Collects the network monitor's state for the coroutine's lifetime. Each value becomes the
 * session's network status; a return from offline restores the connection.
 */
class NetworkStatusCollector(
    private val session: VoiceInputSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // The collection never completes normally; the coroutine ends only by cancellation or by a
        // failure during collection.
        session.networkMonitor.networkState.collect { snapshot ->
            val wasOffline = session.networkStatus.quality == NetworkQuality.OFFLINE
            session.networkStatus = snapshot
            if (wasOffline && snapshot.quality != NetworkQuality.OFFLINE && session.imeVisible) {
                // The reconnect runs in its own coroutine, so collection goes on while
                // startSession suspends. A hidden keyboard gets no reconnect.
                session.scope.launch(block = NetworkAvailableReconnect(session))
            }
            // The status text is rewritten only when idle with no preview shown, so a recording,
            // processing or result message stays.
            if (session.captureState == CaptureState.IDLE && !session.hasVisiblePreview()) {
                session.previewState = session.computeSocketState()
                session.phaseMessage = session.buildStatusMessage()
            }
            session.publishState()
        }
    }
}
