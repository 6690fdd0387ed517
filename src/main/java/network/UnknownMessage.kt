package network

/**
 * type and raw are always present; sessionId and traceId may be null.
 */
data class UnknownMessage(
    val type: String,
    val sessionId: String?,
    val traceId: String?,
    val raw: String
) : ServerMessage
