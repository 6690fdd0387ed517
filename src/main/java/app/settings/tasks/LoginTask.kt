/*
 * Logs in with email and password plus a device binding, saves the returned session, broadcasts an
 * auth-state change to this app's package, refreshes the summary and dismisses the dialog. Any
 * error is logged and shown in the dialog's status view, and the dialog stays open. Finally, both
 * the activity and dialog busy states are cleared, whatever the outcome.
 */
package app.settings.tasks

class LoginTask(
    private val activity: xyz.bridevel.ime.settings.SettingsActivity,
    private val email: String,
    private val password: String,
    private val dialog: android.app.Dialog,
    private val statusView: android.widget.TextView,
    private val dialogRoot: android.view.View,
    private val progressBar: android.widget.ProgressBar
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) = run()

    suspend fun run() {
        try {
            // A device id is created if none exists; the same id feeds both the binding and the
            // login request.
            val deviceId = activity.store.getOrCreateDeviceId()
            val binding = activity.buildDeviceBinding(deviceId, operation = "login")
            val response = activity.apiClient.login(
                email = email,
                password = password,
                deviceId = deviceId,
                deviceName = activity.buildDeviceName(),
                deviceBinding = binding
            )
            // The session is stored under the local device id that the binding was signed for.
            activity.store.saveSession(
                userId = response.userId,
                role = response.role,
                accessToken = response.accessToken,
                refreshToken = response.refreshToken,
                expiresInSeconds = response.expiresIn
            )
            // setPackage limits delivery to receivers in this app; the extra event is
            // "login_success".
            activity.applicationContext.sendBroadcast(
                android.content.Intent("xyz.bridevel.ime.AUTH_STATE_CHANGED")
                    .setPackage(activity.applicationContext.packageName)
                    .putExtra("event", "login_success")
            )
            // An exception from here on still lands in the catch block, so the dialog would show
            // an error while the saved session remains stored.
            activity.refreshSummary()
            activity.showStatus(activity.localizedString(xyz.bridevel.ime.R.string.account_summary_logged_in))
            // The dialog is dismissed only on the success path.
            dialog.dismiss()
        } catch (error: Throwable) {
            activity.telemetry.logError(
                "client.settings_login_failed",
                error
            )
            // The error text is built from the thrown error together with the
            // account_dialog_summary string resource.
            statusView.text = activity.buildUserFacingError(error, xyz.bridevel.ime.R.string.account_dialog_summary)
            statusView.visibility = android.view.View.VISIBLE
        } finally {
            activity.setBusy(false)
            activity.setDialogBusy(dialogRoot, progressBar, statusView, busy = false)
        }
    }

}
