/*
 * Captures everything the input UI shows: phase, network, languages, login and permission flags,
 * socket and capture state, preview text and session ids. Two derived properties decide whether
 * capture may start and whether a preview shows.
 */
package app.session

data class ImeUiState(
    val phase: PreviewState,
    val networkQuality: NetworkQuality,
    val networkLabel: String,
    val inputLanguageCode: String,
    val outputLanguageCode: String,
    val isLoggedIn: Boolean,
    val isIntegrityBlocked: Boolean,
    val hasMicPermission: Boolean,
    val isWsConnecting: Boolean,
    val isWsReady: Boolean,
    val previewText: String,
    val liveTranscriptionText: String,
    val isPreviewDisplaySuppressed: Boolean,
    val previewOwnedByCurrentSession: Boolean,
    val allowRecordingWhileConnecting: Boolean,
    val recordingState: CaptureState,
    val socketState: ConnectionState,
    val hasPendingTurn: Boolean,
    val hasActiveTurn: Boolean,
    val pendingTurnExpired: Boolean,
    val helperText: String,
    val lastError: String?,
    val deviceId: String,
    val sessionId: String?,
    val traceId: String?,
    val lastInputTranscription: String,
) {
    /**
     * This is true while already capturing, so a press in progress stays allowed. Otherwise it
     * needs login, no integrity block, mic permission and a network that isn't offline. A queued
     * or uploading capture may then start again. While the socket is CONNECTING, only
     * allowRecordingWhileConnecting decides.
     */
    val canStartCapture: Boolean
        get() = recordingState == CaptureState.CAPTURING ||
            (
                isLoggedIn &&
                    !isIntegrityBlocked &&
                    hasMicPermission &&
                    networkQuality != NetworkQuality.OFFLINE &&
                    recordingState != CaptureState.CAPTURING &&
                    (
                        recordingState == CaptureState.QUEUED ||
                            recordingState == CaptureState.UPLOADING ||
                            if (socketState == ConnectionState.CONNECTING) {
                                allowRecordingWhileConnecting
                            } else {
                                // Once the socket is not connecting, capture is refused only while
                                // the preview phase is COMMITTING.
                                phase != PreviewState.COMMITTING
                            }
                        )
                )

    /**
     * Preview text made only of whitespace counts as no preview.
     */
    val hasVisiblePreview: Boolean
        get() = !previewText.isBlank() && !isPreviewDisplaySuppressed
}
