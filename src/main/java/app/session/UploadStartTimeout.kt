/*
 * A suspend function object that armReadyTimeout launches as readyTimeoutJob. Its delay is the
 * time left until the turn's ready deadline, floored at zero. onUploadStartTimeout ignores the
 * call once the turn id differs or the upload has started.
 */
package app.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits delayMs, then reports an upload-start timeout for the turn captured in turnInfo.
 */
class UploadStartTimeout(
    private val delayMs: Long,
    private val session: VoiceInputSession,
    private val turnInfo: BufferedAudioTurn,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        // If the job is cancelled during the wait, delay throws and no timeout is reported.
        delay(delayMs)
        // Passes the turnId captured at creation, not whatever turn the session holds by the time
        // the delay ends.
        session.onUploadStartTimeout(this.turnInfo.turnId)
        return Unit
    }
}
