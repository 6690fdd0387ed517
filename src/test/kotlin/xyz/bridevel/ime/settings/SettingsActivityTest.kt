/*
 * Exercises SettingsActivity against StubServer through SettingsTestBase's launch, click, dialog,
 * type and settle helpers. It covers summary texts, login with device binding, registration with
 * captchas and the config switch, and logout with a request proof. It also covers app and voice
 * languages, the mic permission request, the integrity block, and the update download and install
 * prompts. Most tests call upToDate() first so opening the screen offers no release. The two
 * update tests keep the server's newer release and drive its dialogs. Network results arrive
 * asynchronously, so tests wait on visible text with settle.
 */
package xyz.bridevel.ime.settings

import android.Manifest
import android.content.DialogInterface
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import app.integrity.AppIntegrityChecker
import app.storage.AuthSessionStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer
import xyz.bridevel.ime.R

class SettingsActivityTest : SettingsTestBase() {
    private fun upToDate() {
        // Matches the installed 0.4.17 (37), with a stub APK and an empty notes list, so the
        // launch check offers nothing and no dialog covers the screen.
        server.latestRelease = StubServer.Release("0.4.17", 37, StubServer.stubApk("0.4.17"), emptyList(), false)
    }

    @Test
    @Config(qualifiers = "en")
    fun summaryShowsAccountLocaleLanguagesVersionAndStatus() {
        // The app language follows the system, here English.
        upToDate()
        val a = launch()
        assertEquals("Not signed in", a.text(R.id.settings_auth_state))
        assertEquals("Sign in to use voice input.", a.text(R.id.settings_auth_hint))
        assertEquals("Follow system", a.text(R.id.settings_locale_value))
        assertEquals("Auto", a.text(R.id.settings_default_input_language))
        // The default output language is only required to have a label.
        assertTrue(a.text(R.id.settings_default_output_language).isNotBlank())
        assertEquals("0.4.17 (37)", a.text(R.id.settings_current_version))
        assertEquals("Ready", a.text(R.id.settings_status))
        // The client config turns registration on, so Register shows beside Login.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.settings_register).visibility)
    }

    @Test
    fun loginBindsTheDeviceAndItsErrorsShowInTheDialog() {
        upToDate()
        launch()
        click(R.id.settings_login)
        val dialog = dialog()
        // Submitting empty fields fails locally with the required-fields error.
        dialog.click(R.id.dialog_submit)
        assertEquals(str(R.string.login_error_required), dialog.text(R.id.login_error))

        server.addAccount("user@example.com", "password123")
        dialog.type(R.id.login_email, " user@example.com ")
        dialog.type(R.id.login_password, "wrong-password")
        dialog.click(R.id.dialog_submit)
        // A wrong password comes back as the 401 message, and the dialog stays open.
        settle { dialog.text(R.id.login_error) == str(R.string.api_401_invalid_credentials) }
        assertTrue(dialog.isShowing)

        dialog.type(R.id.login_password, "password123")
        dialog.click(R.id.dialog_submit)
        // Success closes the dialog, and the saved session's device id must be bound on the
        // server.
        settle { !dialog.isShowing }
        val session = AuthSessionStore(app).loadSession()!!
        // The stand-in checked the binding's signature and bound this device's key to the account.
        assertNotNull(server.device(session.deviceId))
        assertEquals(str(R.string.account_summary_logged_in), activity.text(R.id.settings_status))
        assertEquals(str(R.string.auth_signed_in), activity.text(R.id.settings_auth_state))
        assertEquals("login_success", lastBroadcastEvent())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settings_logout).visibility)
    }

    @Test
    fun loginWithoutServerFallsBackToTheDialogSummary() {
        upToDate()
        launch()
        // Shut down after launch, so only the login request fails.
        server.shutdown()
        click(R.id.settings_login)
        val dialog = dialog()
        dialog.type(R.id.login_email, "user@example.com")
        dialog.type(R.id.login_password, "password123")
        dialog.click(R.id.dialog_submit)
        // With no server, the dialog shows its summary text in the error line.
        settle { dialog.text(R.id.login_error) == str(R.string.account_dialog_summary) }
    }

    @Test
    fun registerWithSvgCaptcha() {
        upToDate()
        launch()
        server.addAccount("taken@example.com", "password123")
        click(R.id.settings_register)
        val dialog = dialog()
        val captcha = dialog.findViewById<ImageView>(R.id.register_captcha_image)
        val submit = dialog.findViewById<View>(R.id.register_submit)
        // Submit is enabled only once a captcha has loaded.
        settle { submit.isEnabled }
        assertNotNull(captcha.drawable)
        val first = captchaToken()

        dialog.click(R.id.register_captcha_reload)
        settle { submit.isEnabled }
        assertNotEquals(first, captchaToken())

        dialog.type(R.id.login_email, "new@example.com")
        dialog.type(R.id.login_password, "password123")
        dialog.type(R.id.register_confirm_password, "password123")
        dialog.type(R.id.register_captcha_input, "wrong")
        // Kept to show that the rejected captcha is replaced.
        val rejected = captchaToken()
        dialog.click(R.id.register_submit)
        // A wrong answer shows its message and a new captcha is loaded.
        settle { dialog.text(R.id.login_error) == str(R.string.api_400_captcha_invalid) && submit.isEnabled }
        assertNotEquals(rejected, captchaToken())

        dialog.type(R.id.login_email, "taken@example.com")
        // The server's own answer for the current token, so only the taken email is at fault and
        // the result is 409.
        dialog.type(R.id.register_captcha_input, server.captchaAnswer(captchaToken())!!)
        dialog.click(R.id.register_submit)
        settle { dialog.text(R.id.login_error) == str(R.string.api_409_email_exists) }

        // A fresh captcha before retrying with a new email.
        dialog.click(R.id.register_captcha_reload)
        settle { submit.isEnabled }
        dialog.type(R.id.login_email, "new@example.com")
        dialog.type(R.id.register_captcha_input, server.captchaAnswer(captchaToken())!!)
        dialog.click(R.id.register_submit)
        settle { !dialog.isShowing }
        assertEquals(str(R.string.account_register_success), activity.text(R.id.settings_status))
        // Registering stores no session.
        assertNull(AuthSessionStore(app).loadSession())
    }

    @Test
    fun registrationSwitchedOffByTheClientConfig() {
        upToDate()
        launch()
        click(R.id.settings_register)
        val dialog = dialog()
        settle { dialog.findViewById<View>(R.id.register_submit).isEnabled }
        // Switched off after the dialog opened, so the dialog still sends the request and the
        // server refuses it.
        server.registrationEnabled = false
        dialog.type(R.id.login_email, "new@example.com")
        dialog.type(R.id.login_password, "password123")
        dialog.type(R.id.register_confirm_password, "password123")
        dialog.type(R.id.register_captcha_input, server.captchaAnswer(captchaToken())!!)
        dialog.click(R.id.register_submit)
        settle { dialog.text(R.id.login_error) == str(R.string.register_disabled) }
        dialog.dismiss()

        // The next config fetch hides Register and the login dialog's link.
        controller.pause().resume()
        settle { activity.findViewById<View>(R.id.settings_register).visibility == View.GONE }
        click(R.id.settings_login)
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.dialog_register_link).visibility)
    }

    /** The token of the captcha the stand-in handed out last (the stand-in keeps them private). */
    @Suppress("UNCHECKED_CAST")
    private fun captchaToken(): String =
        (StubServer::class.java.getDeclaredField("captchas").apply { isAccessible = true }.get(server) as Map<String, StubServer.Captcha>)
            .maxBy { it.value.expiresAt }.key

    @Test
    fun logoutSendsARequestProofAndClearsTheSession() {
        upToDate()
        launch()
        login()
        val accessToken = AuthSessionStore(app).loadSession()!!.accessToken
        click(R.id.settings_logout)
        settle { activity.text(R.id.settings_status) == str(R.string.settings_logout_success) }
        // The stand-in revokes the token only after it has verified the proof.
        assertTrue(server.isRevoked(accessToken))
        assertNull(AuthSessionStore(app).loadSession())
        assertEquals("logout", lastBroadcastEvent())
    }

    @Test
    fun appLanguageIsStoredAndTheScreenComesBackInIt() {
        upToDate()
        val before = launch()
        click(R.id.settings_change_language)
        val dialog = dialog() as AlertDialog
        // Item 2 of the language list; the wait below confirms it is English.
        dialog.listView.performItemClick(null, 2, 0)
        // The screen is recreated, so activity becomes a new instance once the language applies.
        settle { activity !== before && activity.text(R.id.settings_locale_value) == "English" }
        // The choice is stored under app_locale in the activity's preferences.
        assertEquals("en", activity.preferencesStore.prefs.getString("app_locale", null))
        assertEquals(
            listOf("Not signed in", "Sign in to use voice input.", "Ready"),
            listOf(R.id.settings_auth_state, R.id.settings_auth_hint, R.id.settings_status).map { activity.text(it) },
        )
        // The platform records the per-app locale; under Robolectric it doesn't reconfigure the host's Chinese.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun defaultVoiceLanguagesAreSaved() {
        upToDate()
        launch()
        click(R.id.settings_change_voice_languages)
        val dialog = dialog()
        dialog.type(R.id.dialog_voice_input_language, "en")
        dialog.type(R.id.dialog_voice_output_language, "zh")
        dialog.click(R.id.dialog_save)
        assertFalse(dialog.isShowing)
        assertEquals("en", activity.preferencesStore.inputLanguage())
        assertEquals("zh", activity.preferencesStore.outputLanguage())
        // The input label changes from Auto once en is saved.
        assertNotEquals("Auto", activity.text(R.id.settings_default_input_language))
    }

    @Test
    fun micPermissionIsRequestedOnlyWhenMissing() {
        upToDate()
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        // Without the permission, the first launch asks for RECORD_AUDIO alone.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertEquals(1001, request.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // After granting, a second launch asks for nothing.
        launch()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun keyboardSettingsOpenTheSystemScreen() {
        upToDate()
        launch()
        click(R.id.settings_input_method)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun failedIntegrityBlocksServerActions() {
        upToDate()
        launch()
        login()
        val accessToken = AuthSessionStore(app).loadSession()!!.accessToken
        // A release signing certificate the installed package does not have.
        activity.appIntegrityChecker = AppIntegrityChecker(app, "ab".repeat(32))
        // refreshSummary runs the summary again with the swapped checker.
        activity.refreshSummary()
        assertEquals(str(R.string.integrity_block_hint), activity.text(R.id.settings_auth_hint))
        assertEquals(str(R.string.integrity_block_auth), activity.text(R.id.settings_status))
        assertFalse(activity.findViewById<View>(R.id.settings_check_updates).isEnabled)
        // Logout still works, but only locally: no request goes out without a passing check.
        click(R.id.settings_logout)
        // The status shows the unexpected error, yet the local session is gone.
        assertEquals(str(R.string.unexpected_error), activity.text(R.id.settings_status))
        assertNull(AuthSessionStore(app).loadSession())
        assertFalse(server.isRevoked(accessToken))
        assertFalse(activity.findViewById<View>(R.id.settings_login).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.settings_register).isEnabled)
    }

    @Test
    fun updateCheckDownloadAndInstallPrompt() {
        // Allowed to install, so accepting the ready dialog starts the installer directly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Without upToDate the server offers 0.4.18, which the check on opening finds.
        launch { text(R.id.settings_update_status) == str(R.string.update_state_available, "0.4.18") }
        // Opening the screen checks and offers the release in a dialog with its notes.
        val offer = dialog() as AlertDialog
        assertTrue(offer.isShowing)
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting starts the download; a second dialog replaces the offer once it is done.
        settle { (dialog() as AlertDialog).let { it !== offer && it.isShowing } }
        assertEquals(str(R.string.update_state_ready, "0.4.18"), activity.text(R.id.settings_update_status))
        val download = activity.updateManager.preferencesStore.pendingDownload()!!
        // The downloaded file matches the server's APK byte for byte.
        assertTrue(File(download.filePath).readBytes().contentEquals(server.latestRelease.apk))
        // The progress was recorded as the bytes came in.
        assertEquals(listOf(server.latestRelease.apk.size.toLong(), server.latestRelease.apk.size.toLong()), listOf(download.downloadedBytes, download.totalBytes))

        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer intent has the APK mime type and points at the app's FileProvider.
        assertEquals("xyz.bridevel.ime.fileprovider", install.data!!.authority)
    }

    @Test
    fun installWithoutPermissionOpensTheUnknownSourcesSetting() {
        // Robolectric keeps this flag across tests.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        launch { text(R.id.settings_update_status) == str(R.string.update_state_available, "0.4.18") }
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until the download is complete and its monitor job has ended, so the action button
        // acts on a finished file.
        settle { activity.updateManager.preferencesStore.pendingDownload()?.downloadCompleted == true && activity.downloadMonitorJob?.isActive != true }
        click(R.id.settings_update_action)
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // The pending download is now marked installResumeRequested.
        assertTrue(activity.updateManager.preferencesStore.pendingDownload()!!.installResumeRequested)
    }
}
