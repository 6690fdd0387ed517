/*
 * Runs one mic press on the controller, tagged with the mic_press source.
 */
package app.session

class MicPressTask(private val controller: VoiceInputSession) {
    suspend fun run() {
        controller.handleMicPress(true, source = "mic_press")
    }
}
