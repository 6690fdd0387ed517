package app.session

/**
 * CONNECTING lasts from the socket opening until session_ready.
 */
enum class ConnectionState { IDLE, CONNECTING }
