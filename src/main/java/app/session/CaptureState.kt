package app.session

/**
 * Where the current turn's audio stands: being recorded, queued for sending, or being processed.
 */
enum class CaptureState { IDLE, CAPTURING, QUEUED, UPLOADING }
