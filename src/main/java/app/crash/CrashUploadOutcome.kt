package app.crash

/**
 * Plain value holder; equality and copy cover all three fields.
 */
data class CrashUploadOutcome(
    val accepted: Boolean,
    val authenticated: Boolean,
    val reportId: String,
)
