/*
 * Pairs a turn's metadata with its recorded audio bytes.
 */
package app.storage

data class PendingTurnSnapshot(
    val metadata: PendingTurnMetadata,
    val audioBytes: ByteArray
)
