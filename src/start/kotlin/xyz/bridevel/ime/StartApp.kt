/*
 * Drives the app headlessly for a look at its first screens. One Robolectric test brings up the
 * settings screen, lets background work settle and dumps the visible view tree and a rendered
 * picture. It then hands off to StartKeyboard, and the server is shut down afterwards. The key
 * provider and server properties are set before the activity is built, so the app's first key and
 * network use already find them.
 */
package xyz.bridevel.ime

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.AndroidKeyStoreProvider
import stubs.StubServer
import xyz.bridevel.ime.settings.SettingsActivity

/**
 * The start command (README: `mvn -B -Pstart test`): starts the stand-in server, then runs the app
 * under Robolectric as Android would: the stand-in AndroidKeyStore is installed, the app's
 * addresses point at the stand-in, Robolectric creates NkbApplication from the manifest and the
 * launcher intent starts SettingsActivity. It prints what the screen shows and writes its picture
 * to target/settings-screen.png; then the same for the keyboard (target/keyboard.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        // applySystemProperties sets the properties that ServerEndpoints reads on every access, so
        // the app's requests go to this server.
        val server = StubServer().start().applySystemProperties()
        println("Stand-in server on ${server.baseUrl}")
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // setup() takes the activity through create, start, resume and becoming visible, so
            // its views are laid out and have a size for the picture below.
            val activity = Robolectric.buildActivity(SettingsActivity::class.java, launch).setup().get()
            println("Application: ${activity.application.javaClass.name}")
            // The screen's tasks run their HTTP calls off the main thread; the main looper runs what they post back.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            val root = activity.window.decorView
            println("== ${activity.title}")
            printViews(root)
            // Only a dialog that is still showing is printed and drawn; one already dismissed is
            // ignored.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
            dialog?.window?.decorView?.let {
                println("== dialog")
                printViews(it)
            }
            shadowOf(activity).lastRequestedPermission?.let { println("Permission requested: ${it.requestedPermissions.joinToString()}") }

            // The picture takes the decor view's laid-out size, which follows from the qualifiers
            // on the class (400 by 800 dp at xhdpi).
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            root.draw(canvas)
            dialog?.window?.decorView?.let { view ->
                canvas.drawARGB(0x66, 0, 0, 0)
                canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
                view.draw(canvas)
            }
            val file = File("target/settings-screen.png").absoluteFile
            // The target directory may not exist yet; StartKeyboard later writes its picture there
            // without creating it.
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: $file")
            // Then the keyboard, opened on an editor (StartKeyboard).
            StartKeyboard.start()
        } finally {
            // Inside finally, so the server stops even when a step above throws.
            server.shutdown()
        }
    }

    /**
     * Hidden views and everything under them are skipped. EditText and Button are both TextViews,
     * so their branches must come before the TextView one, or they would print as plain text.
     */
    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("  [${view.hint ?: ""}: ${view.text}]")
            is Button -> println("  (${view.text})${if (view.isEnabled) "" else " disabled"}")
            is TextView -> if (view.text.isNotBlank()) println("  ${view.text}")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
