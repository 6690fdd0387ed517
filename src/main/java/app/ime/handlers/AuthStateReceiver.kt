/*
 * Turns auth broadcasts into coroutines on the coordinator's scope. An event extra of
 * "login_success" launches LoginSuccessHandler, and "logout" launches LogoutCoroutine. Any other
 * value, a missing extra or a null intent does nothing.
 */
package app.ime.handlers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.session.LoginSuccessHandler
import app.session.LogoutCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xyz.bridevel.ime.service.NkbImeService

class AuthStateReceiver(val service: NkbImeService) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.getStringExtra("event").orEmpty().takeIf { it == "login_success" || it == "logout" }) {
            "login_success" -> service.coordinator.scope.launch(block = LoginSuccessHandler(service.coordinator))
            "logout" -> service.coordinator.scope.launch(block = LogoutCoroutine(service.coordinator, null) as suspend CoroutineScope.() -> Unit)
        }
    }
}
