/*
 * Runs SettingsActivity tests under Robolectric with the zh-rCN qualifier. Before each test it
 * clears FileProvider's static root cache, installs AndroidKeyStoreProvider and starts a
 * StubServer whose URLs are written to the app's system properties; after each test the server
 * shuts down. launch builds the activity and calls settle until a readiness check holds; settle
 * runs the main looper in 100 ms steps while server calls finish on other threads, and fails after
 * about 10 s. The remaining helpers read text, click views, fill the latest dialog and sign in
 * through the login dialog.
 */
package xyz.bridevel.ime.settings

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStoreProvider
import stubs.StubServer
import xyz.bridevel.ime.R

/** Starts the stand-in server and the stand-in AndroidKeyStore, and drives SettingsActivity on a Chinese host. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
abstract class SettingsTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    lateinit var server: StubServer
    /**
     * Set by each launch; activity reads the current one, so after a second launch the helpers act
     * on the new screen.
     */
    lateinit var controller: ActivityController<SettingsActivity>
    val activity: SettingsActivity get() = controller.get()

    @Before
    fun startServer() {
        // FileProvider caches its roots statically; each Robolectric test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        AndroidKeyStoreProvider.install()
        // Port 0 lets the server pick a free port, and its state lives in memory, so each test
        // starts from an empty server.
        server = StubServer().start().applySystemProperties()
    }

    @After
    fun stopServer() = server.shutdown()

    /** Launches the screen as the launcher does and waits for its config fetch and update check. */
    fun launch(ready: SettingsActivity.() -> Boolean = { clientConfig.ok && latestUpdateSnapshot != null }): SettingsActivity {
        controller = Robolectric.buildActivity(SettingsActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        settle { activity.ready() }
        // Robolectric may record the mic permission request as a started activity; the tests look at what follows it.
        while (shadowOf(activity).nextStartedActivity != null) Unit
        return activity
    }

    /** Runs the main looper (and its clock) until [done], while the tasks' HTTP calls run on their threads. */
    fun settle(seen: MutableList<String>? = null, done: () -> Boolean) {
        // The timeout is wall time because the HTTP calls run on real threads; idleFor only moves
        // Robolectric's looper clock.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            seen?.add(activity.text(R.id.settings_update_status))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; status: " + runCatching { activity.text(R.id.settings_status) }.getOrNull() }
            Thread.sleep(20)
        }
    }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun SettingsActivity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun click(id: Int) = activity.findViewById<View>(id).performClick()

    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    fun Dialog.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Dialog.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)

    fun Dialog.click(id: Int) = findViewById<View>(id).performClick()

    /** Signs in through the login dialog with an account the server knows. */
    fun login(email: String = "user@example.com", password: String = "password123") {
        server.addAccount(email, password)
        click(R.id.settings_login)
        val dialog = dialog()
        dialog.type(R.id.login_email, email)
        dialog.type(R.id.login_password, password)
        dialog.click(R.id.dialog_submit)
        // Ends on either outcome, closed dialog or shown error, so a rejected login returns
        // instead of timing out.
        settle { !dialog.isShowing || dialog.findViewById<View>(R.id.login_error).visibility == View.VISIBLE }
    }

    fun lastBroadcastEvent(): String? =
        shadowOf(app).broadcastIntents.lastOrNull { it.action == "xyz.bridevel.ime.AUTH_STATE_CHANGED" }?.getStringExtra("event")
}
