package app.session

/**
 * What the keyboard shows; NkbImeService.render maps each value to the status chip and placeholder.
 */
enum class PreviewState { IDLE, OFFLINE, CONNECTING, READY, RECORDING, PROCESSING, PREVIEW_READY, COMMITTING, ERROR }
