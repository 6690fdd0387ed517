/*
 * Completes the launch run: it builds the input method service as the system would, binds it to a
 * plain EditText and captures what the keyboard shows once the background update check has
 * reported. The network is set up as validated Wi-Fi before the service is created, so the service
 * sees a good connection from its first check. It relies on StartApp having started the server,
 * installed the key provider and created the target directory.
 */
package xyz.bridevel.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import xyz.bridevel.ime.service.NkbImeService

/**
 * The keyboard part of the start command: the service is created as Android creates it, its input
 * view made and opened on an editor, what it shows printed and its picture written to
 * target/keyboard.png.
 */
object StartKeyboard {
    fun start() {
        // The host's network: a validated Wi-Fi connection.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // ConnectivityManager then reports these capabilities for its active network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // create() runs the service's onCreate, so it has to come after the network is set up.
        val ime = Robolectric.buildService(NkbImeService::class.java).create().get()
        // The panel is never attached to a window, so it is measured and laid out by hand further
        // down.
        val panel = ime.onCreateInputView()
        val editor = EditText(RuntimeEnvironment.getApplication())
        fun open() {
            val info = EditorInfo().apply { inputType = editor.inputType }
            // The system hands the service the editor's connection, then starts the input view on it.
            ReflectionHelpers.setField(ime, "mStartedInputConnection", editor.onCreateInputConnection(info))
            // restarting is false, so the service treats this as a fresh start of input.
            ime.onStartInputView(info, false)
        }
        open()
        // The update check runs in the background; its notice shows when the check ends.
        val end = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds, running main-thread work every 50 ms; if the notice never
        // appears, the picture is taken anyway.
        while (ime.imeUpdateNotice == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One last pass runs whatever the notice's arrival posted.
        shadowOf(Looper.getMainLooper()).idle()

        println("== keyboard")
        printViews(panel)
        val width = ime.resources.displayMetrics.widthPixels
        // The width is fixed to the screen's and the height left unspecified, so the panel takes
        // the height its content asks for.
        panel.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        panel.layout(0, 0, panel.measuredWidth, panel.measuredHeight)
        val bitmap = Bitmap.createBitmap(panel.measuredWidth, panel.measuredHeight, Bitmap.Config.ARGB_8888)
        panel.draw(Canvas(bitmap))
        val file = File("target/keyboard.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $file")
    }

    /**
     * Unlike StartApp's walk, this one also prints hidden views. A button with empty text falls
     * back to its content description, and a TextView's description is appended in brackets.
     */
    private fun printViews(view: View) {
        when (view) {
            is Button -> println("  (${view.text.ifEmpty { view.contentDescription }})${if (view.isEnabled) "" else " disabled"}")
            is TextView -> println("  ${view.text}" + (view.contentDescription?.let { " [$it]" } ?: ""))
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
