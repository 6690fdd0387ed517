package network

/**
 * type and rawJson are always present; sessionId and traceId may be null.
 */
data class UnknownMessage(
    override val type: String,
    val sessionId: String?,
    val traceId: String?,
    val rawJson: String
) : ServerMessage
