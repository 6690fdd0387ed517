/*
 * Holds one recorded turn: its audio chunks, its languages, and flags for upstream streaming, end
 * of recording, retry and final result. totalBytes must equal the sum of the chunk sizes.
 */
package app.session

data class BufferedAudioTurn(
    var turnId: String,
    val inputLanguageCode: String,
    val outputLanguageCode: String,
    val startedAtMillis: Long = System.currentTimeMillis(),
    val chunks: ArrayList<ByteArray> = arrayListOf(),
    var totalBytes: Int = 0,
    var upstreamStarted: Boolean,
    var firstUpstreamAudioAtMillis: Long? = null,
    var readyDeadlineAtMillis: Long?,
    var recordingEnded: Boolean = false,
    var retryAttempted: Boolean = false,
    var retryDisabled: Boolean = false,
    var finalResultReceived: Boolean = false,
)
