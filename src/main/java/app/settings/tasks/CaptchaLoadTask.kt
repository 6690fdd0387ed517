/*
 * Requests a captcha challenge over GET, decodes the JSON into a CaptchaChallengeResponse, renders
 * its SVG into the image view, and only then stores the challenge in the shared holder and updates
 * the dialog controls. Fetch failures and render failures are caught separately. Each failure path
 * hides the spinner, enables confirm and shows the same localized error, but logs its own
 * telemetry event. Every UI change is skipped once the dialog is no longer showing.
 */
package app.settings.tasks

/**
 * Fetches a captcha challenge and draws it into the dialog. deviceId only tags the telemetry.
 */
class CaptchaLoadTask(
    private val activity: xyz.bridevel.ime.settings.SettingsActivity,
    private val dialog: android.app.Dialog,
    private val captchaImage: android.widget.ImageView,
    private val captchaHolder: kotlin.jvm.internal.Ref.ObjectRef<network.CaptchaChallengeResponse?>,
    private val progressBar: android.widget.ProgressBar,
    private val confirmButton: android.widget.Button,
    private val submitButton: android.widget.Button,
    private val errorView: android.widget.TextView,
    private val deviceId: String
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * Lets a coroutine launcher run the task directly as its block; the scope argument is not
     * used.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

    suspend fun run() {
        runCatching {
            val apiClient = activity.apiClient
            val request = okhttp3.Request.Builder()
                .url(apiClient.buildUrl("/v1/auth/captcha"))
                .method("GET", null)
                .build()
            // The lambda decodes the JSON text into a challenge, so a decode error fails the outer
            // runCatching just like a network error.
            apiClient.execute(request) { json -> network.ServerMessageCodec.json.decodeFromString(network.CaptchaChallengeResponse.serializer(), json) }
        }.onSuccess { challenge ->
            if (dialog.isShowing) {
                // Rendering has its own runCatching, so a bad SVG is reported as a render failure
                // rather than a load failure. A challenge that cannot be drawn never reaches the
                // holder.
                runCatching { activity.renderCaptcha(captchaImage, challenge.captchaSvg) }
                    .onSuccess {
                        // RegisterTask reads the captcha token from this holder and enables submit
                        // only while it is non-null.
                        captchaHolder.element = challenge
                        progressBar.visibility = android.view.View.GONE
                        // Both buttons follow the activity busy flag, so a request still in flight
                        // keeps them disabled.
                        submitButton.isEnabled = !activity.isBusy
                        confirmButton.isEnabled = !activity.isBusy
                        errorView.visibility = android.view.View.GONE
                        activity.telemetry.logInfo(
                            "client.captcha_loaded",
                            deviceId = deviceId,
                            extras = mapOf("expires_in" to challenge.expiresIn)
                        )
                    }
                    .onFailure { error ->
                        progressBar.visibility = android.view.View.GONE
                        // Here confirm is enabled unconditionally, unlike the success path, which
                        // checks isBusy.
                        confirmButton.isEnabled = true
                        errorView.text = activity.localizedString(xyz.bridevel.ime.R.string.captcha_load_failed)
                        errorView.visibility = android.view.View.VISIBLE
                        activity.telemetry.logError(
                            "client.captcha_render_failed",
                            error,
                            deviceId = deviceId
                        )
                    }
            }
        }.onFailure { error ->
            if (dialog.isShowing) {
                // Mirrors the render-failure branch, but logs under a load-failure event.
                progressBar.visibility = android.view.View.GONE
                confirmButton.isEnabled = true
                errorView.text = activity.localizedString(xyz.bridevel.ime.R.string.captcha_load_failed)
                errorView.visibility = android.view.View.VISIBLE
                activity.telemetry.logError(
                    "client.captcha_load_failed",
                    error,
                    deviceId = deviceId
                )
            }
        }
    }

}
