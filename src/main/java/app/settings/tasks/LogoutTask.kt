/*
 * Logs the given session out on the server, then clears it locally, broadcasts a logout event
 * within the app's own package, refreshes the summary and shows a success status. Errors from the
 * server call are swallowed by runCatching. A throw from the later local steps lands in the catch
 * block, which logs it and repeats the same local steps. setBusy(false) runs on every exit.
 */
package app.settings.tasks

import android.content.Context
import android.content.Intent
import app.storage.StoredAuthSession
import kotlinx.serialization.builtins.serializer
import network.ServerMessageCodec
import xyz.bridevel.ime.R
import xyz.bridevel.ime.settings.SettingsActivity

private suspend fun SettingsActivity.logoutTask(current: StoredAuthSession) {
    try {
        // A failed server logout is ignored; the local session is cleared either way.
        runCatching {
            // The token is JSON-encoded as a string so quotes and escapes survive: a token abc
            // yields {"refresh_token": "abc"}, and a blank token sends {}.
            val logoutPayload = if (current.refreshToken.isBlank()) {
                "{}"
            } else {
                "{\"refresh_token\": " +
                    ServerMessageCodec.json.encodeToString(String.serializer(), current.refreshToken) + "}"
            }
            // The proof is computed over the exact payload string that is sent, so both must stay
            // identical.
            val requestProof = createRequestProof(current.accessToken, "POST", "/v1/auth/logout", logoutPayload)
            apiClient.logout(
                deviceToken = current.accessToken,
                deviceId = current.deviceId,
                logoutPayload,
                clientHeaders = currentClientSecurityHeaders(),
                proofHeaders = requestProof
            )
        }
        store.clearSession()
        val context: Context = applicationContext
        context.sendBroadcast(
            Intent("xyz.bridevel.ime.AUTH_STATE_CHANGED")
                .setPackage(context.packageName)
                .putExtra("event", "logout")
        )
        refreshSummary()
        showStatus(localizedString(R.string.settings_logout_success))
    } catch (error: Throwable) {
        telemetry.logError("client.settings_logout_failed", error)
        store.clearSession()
        val context: Context = applicationContext
        context.sendBroadcast(
            Intent("xyz.bridevel.ime.AUTH_STATE_CHANGED")
                .setPackage(context.packageName)
                .putExtra("event", "logout")
        )
        refreshSummary()
        showStatus(localizedString(R.string.settings_logout_success))
    } finally {
        setBusy(false)
    }
}

fun LogoutTask(activity: SettingsActivity, current: StoredAuthSession): suspend kotlinx.coroutines.CoroutineScope.() -> Unit = { activity.logoutTask(current) }
