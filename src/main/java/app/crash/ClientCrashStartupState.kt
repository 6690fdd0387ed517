/*
 * Startup attempt state serialized as JSON with snake_case keys.
 */
package app.crash

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding needs every key present.
 */
@Serializable
data class ClientCrashStartupState(
    @SerialName("entry_point") val entryPoint: String,
    val phase: String,
    @SerialName("started_at") val startedAt: String,
    val completed: Boolean,
    @SerialName("consecutive_incomplete_count") val consecutiveIncompleteCount: Int,
)
