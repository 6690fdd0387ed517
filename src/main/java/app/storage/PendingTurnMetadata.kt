/*
 * Describes the in-progress turn that PendingTurnStore keeps as JSON. Defaulted fields are still
 * written because that store encodes defaults, and markPending resets uploadStartedAtMillis to
 * null.
 */
package app.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("xyz.bridevel.ime.store.PendingTurnMetadata")
data class PendingTurnMetadata(
    val turnId: String,
    val startedAtMillis: Long,
    val lastUpdatedAtMillis: Long,
    val sampleRateHz: Int,
    val networkQualityAtStart: String,
    val inputLanguageCode: String = "auto",
    val outputLanguageCode: String = "auto",
    val recordingEnded: Boolean,
    val uploadStartedAtMillis: Long? = null,
    val transportModeIntent: String? = null
)
