package app.ime.handlers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.session.LoginSuccessHandler
import app.session.LogoutCoroutine
import coroutines.CoroutineUtils
import xyz.bridevel.ime.service.NkbImeService

class LoginReceiver(val service: NkbImeService) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Last argument is the default-argument mask (context and start left at their defaults).
        when (intent?.getStringExtra("event").orEmpty().takeIf { it == "login_success" || it == "logout" }) {
            "login_success" -> CoroutineUtils.launch(service.coordinator.retryPendingTurnRestore, null, LoginSuccessHandler(service.coordinator, null), 3)
            "logout" -> CoroutineUtils.launch(service.coordinator.retryPendingTurnRestore, null, LogoutCoroutine(service.coordinator, null), 3)
        }
    }
}
