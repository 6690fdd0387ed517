/*
 * Checks three settings-screen rules against a StubServer: the text buildUserFacingError picks for
 * each server error code and for other exceptions, the order of the register dialog's local
 * checks, and that a second launch on the same day reuses the earlier update result until the user
 * asks for a check.
 */
package xyz.bridevel.ime.settings

import java.io.IOException
import network.ApiException
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.StubServer
import xyz.bridevel.ime.R

class SettingsRulesTest : SettingsTestBase() {
    @Test
    fun serverErrorCodesMapToTheirMessagesAndEverythingElseToTheFallback() {
        val a = launch()
        // Only the code differs between cases, since status 400 and message "x" stay fixed, so the
        // code alone picks the text; AUTH_401_TOKEN_EXPIRED expects the fallback argument, which
        // shows that a code without its own message falls back.
        val expected = mapOf(
            "AUTH_401_INVALID_CREDENTIALS" to R.string.api_401_invalid_credentials,
            "AUTH_409_EMAIL_EXISTS" to R.string.api_409_email_exists,
            "AUTH_409_DEVICE_CONFLICT" to R.string.api_409_device_conflict,
            "AUTH_400_CAPTCHA_INVALID" to R.string.api_400_captcha_invalid,
            "AUTH_400_CAPTCHA_REQUIRED" to R.string.api_400_captcha_required,
            "AUTH_403_REGISTRATION_DISABLED" to R.string.register_disabled,
            "AUTH_426_CLIENT_UPGRADE_REQUIRED" to R.string.api_426_client_upgrade_required,
            "AUTH_401_TOKEN_EXPIRED" to R.string.account_dialog_summary,
        )
        for ((code, message) in expected) {
            assertEquals(code, str(message), a.buildUserFacingError(ApiException(code, 400, "x"), R.string.account_dialog_summary))
        }
        // Any other exception gets the fallback; using a different fallback string than above
        // shows that the argument is what is returned.
        assertEquals(str(R.string.account_register_summary), a.buildUserFacingError(IOException("offline"), R.string.account_register_summary))
    }

    @Test
    fun registerChecksRunInOrderBeforeAnyRequest() {
        launch()
        click(R.id.settings_register)
        val dialog = dialog()
        // Every call retypes all four fields, so each case changes one input from a valid set and
        // reads the error the dialog shows.
        fun submit(email: String, password: String, confirm: String, answer: String): String {
            dialog.type(R.id.login_email, email)
            dialog.type(R.id.login_password, password)
            dialog.type(R.id.register_confirm_password, confirm)
            dialog.type(R.id.register_captcha_input, answer)
            dialog.click(R.id.register_submit)
            return dialog.text(R.id.login_error)
        }
        // The first captcha is still loading, so no token is held yet.
        assertEquals(str(R.string.register_error_captcha_load), submit("a@example.com", "password123", "password123", "abcde"))
        // Nothing idles the looper between submits, so the captcha is still missing in the later
        // cases; each getting its own error shows that its check runs before the captcha-token
        // one.
        assertEquals(str(R.string.register_error_required), submit(" ", "password123", "password123", "abcde"))
        assertEquals(str(R.string.register_password_too_short), submit("a@example.com", "abcdefg", "abcdefg", "abcde"))
        assertEquals(str(R.string.register_password_mismatch), submit("a@example.com", "password123", "password124", "abcde"))
        assertEquals(str(R.string.api_400_captcha_required), submit("a@example.com", "password123", "password123", " "))
    }

    @Test
    fun theUpdateCheckReachesTheServerOnceADayUnlessAsked() {
        launch { text(R.id.settings_update_status) == str(R.string.update_state_available, "0.4.18") }
        dialog().dismiss()
        server.latestRelease = StubServer.Release("0.4.19", 39, StubServer.stubApk("0.4.19"), emptyList(), false)
        // Opening the screen again the same day checks without the server and offers the release checked earlier.
        val first = dialog()
        // The new launch waits for a fresh dialog, not the one from the first launch.
        launch { dialog() !== first && dialog().isShowing }
        assertEquals(str(R.string.update_state_available, "0.4.18"), activity.text(R.id.settings_update_status))
        dialog().dismiss()
        // Only this explicit check reaches the server and sees 0.4.19.
        click(R.id.settings_check_updates)
        settle { activity.text(R.id.settings_update_status) == str(R.string.update_state_available, "0.4.19") }
    }
}
