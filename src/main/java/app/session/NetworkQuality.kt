package app.session

/**
 * POOR sends a new turn over POST /v1/turns instead of the live socket.
 */
enum class NetworkQuality { OFFLINE, POOR, GOOD }
