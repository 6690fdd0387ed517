/*
 * Submits a registration using the captcha token from the shared holder and the typed answer. It
 * shows one of two success messages depending on whether verification is required, then dismisses
 * the dialog. On failure it logs, shows a user-facing error and notes whether the server rejected
 * the captcha. Finally it clears busy state and, while the dialog is still showing, re-enables
 * reload and gates submit on the holder. When the captcha was rejected, it also asks the activity
 * to load a new one.
 */
package app.settings.tasks

    class RegisterTask(
        private val activity: xyz.bridevel.ime.settings.SettingsActivity,
        private val email: String,
        private val password: String,
        private val deviceId: String,
        private val captchaHolder: kotlin.jvm.internal.Ref.ObjectRef<network.CaptchaChallengeResponse?>,
        private val captchaAnswer: String,
        private val dialog: android.app.Dialog,
        private val errorView: android.widget.TextView,
        private val dialogRoot: android.view.View,
        private val progressBar: android.widget.ProgressBar,
        private val reloadButton: android.widget.Button,
        private val submitButton: android.widget.Button,
        private val captchaInput: com.google.android.material.textfield.TextInputEditText,
        private val captchaImage: android.widget.ImageView,
        private val captchaProgress: android.widget.ProgressBar
    ) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
        override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

        suspend fun run() {
            // Declared outside try so the finally block can read it; it stays false on success.
            var captchaInvalid = false
            try {
                // captchaToken is null when the holder is empty, and it is passed on as is.
                val result = activity.apiClient.register(
                    email = email,
                    password = password,
                    deviceId = deviceId,
                    deviceName = activity.buildDeviceName(),
                    captchaToken = captchaHolder.element?.captchaToken,
                    captchaAnswer = captchaAnswer
                )
                // For example, verificationRequired = true selects the "success_verify" message
                // instead of the plain success string.
                if (result.verificationRequired) {
                    activity.showStatus(activity.localizedString(xyz.bridevel.ime.R.string.account_register_success_verify))
                } else {
                    activity.showStatus(activity.localizedString(xyz.bridevel.ime.R.string.account_register_success))
                }
                dialog.dismiss()
            } catch (error: Throwable) {
                // Only an ApiException whose detail is exactly "AUTH_400_CAPTCHA_INVALID" sets the
                // flag. A network error or any other API error keeps the current challenge.
                captchaInvalid = error is network.ApiException &&
                    error.detail == "AUTH_400_CAPTCHA_INVALID"
                activity.telemetry.logError(
                    "client.settings_register_failed",
                    error
                )
                errorView.text = activity.buildUserFacingError(error, xyz.bridevel.ime.R.string.account_register_summary)
                errorView.visibility = android.view.View.VISIBLE
            } finally {
                activity.setBusy(false)
                activity.setDialogBusy(dialogRoot, progressBar, errorView, busy = false)
                // Once the dialog has been dismissed after success, this whole block is skipped.
                if (dialog.isShowing) {
                    // Reload is re-enabled after every attempt, whether it succeeded or failed.
                    reloadButton.isEnabled = true
                    // Submit stays disabled until the holder has a challenge.
                    submitButton.isEnabled = captchaHolder.element != null
                    // A rejected captcha answer needs a fresh challenge
                    if (captchaInvalid) {
                        // The same views, holder and deviceId are passed on, so the new challenge
                        // lands in the dialog that made this attempt.
                        activity.loadCaptchaForRegister(
                            captchaHolder,
                            captchaInput,
                            captchaImage,
                            captchaProgress,
                            reloadButton,
                            submitButton,
                            dialog,
                            errorView,
                            deviceId
                        )
                    }
                }
            }
        }

    }
