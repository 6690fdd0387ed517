/*
 * Drives NkbImeService under Robolectric the way the system would, with three pieces of setup.
 * setUp starts a StubServer, marks a validated Wi-Fi network and feeds a 440 Hz tone into every
 * AudioRecord read. open() creates the service once and points its input connection at a plain
 * EditText, and each test then touches panel buttons and reads panel labels. The coordinator and
 * the socket work off the main thread, so until() alternates idling the main looper with short
 * sleeps and fails with what the keyboard shows. Most tests call signIn() before open() so the
 * keyboard starts with a saved session. The class-wide zh-rCN qualifier is why the asserted labels
 * are Chinese.
 */
package xyz.bridevel.ime.service

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.log.Telemetry
import app.session.CaptureState
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PreferencesStore
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.time.Duration
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import network.NkbApiClient
import network.createHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers
import stubs.AndroidKeyStoreProvider
import stubs.StubServer
import xyz.bridevel.ime.R
import xyz.bridevel.ime.settings.SettingsActivity

/** Records the input-method picker, which the system would show. */
@Implements(InputMethodManager::class)
class PickerShadow : ShadowInputMethodManager() {
    /**
     * Replaces the system picker with a counter, so a test can check that the switch button asked
     * for it.
     */
    @Implementation
    fun showInputMethodPicker() {
        shown++
    }

    companion object {
        /**
         * Static, so the count survives from test to test; a test must reset it before clicking.
         */
        var shown = 0
    }
}

/** A microphone that can't be had: the recorder reports no usable buffer size. */
@Implements(AudioRecord::class)
class NoMicShadow {
    companion object {
        /**
         * JvmStatic matches the static AudioRecord.getMinBufferSize it shadows. Returning
         * ERROR_BAD_VALUE for every rate, channel and format makes recorder setup fail before any
         * capture starts.
         */
        @JvmStatic
        @Implementation
        fun getMinBufferSize(sampleRateInHz: Int, channelConfig: Int, audioFormat: Int) = AudioRecord.ERROR_BAD_VALUE
    }
}

/**
 * The keyboard as Android runs it, against the stand-in server: audio from a 440 Hz tone through
 * ShadowAudioRecord, the network set through ShadowConnectivityManager, an EditText as the editor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerShadow::class], qualifiers = "zh-rCN")
class NkbImeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var controller: ServiceController<NkbImeService>
    private lateinit var ime: NkbImeService
    private lateinit var panel: View
    /**
     * Built at construction with the application context. open() hands its input connection to the
     * service, so commits, deletions and clears change its text.
     */
    private val editor = EditText(app)

    @Before
    fun setUp() {
        // Installed before signIn or the service create any device key.
        AndroidKeyStoreProvider.install()
        // The started server's properties are applied before the service reads them; tearDown
        // clears nkb.api.base_url and nkb.voice.ws_url again.
        server = StubServer().start().applySystemProperties()
        // 0.4.17 build 37 is the version the settings screen reports as installed, so no update
        // notice shows unless a test raises the release, as
        // anUpdateFoundShowsItsNoticeInThePreview does.
        server.latestRelease = StubServer.Release("0.4.17", 37)
        network(validated = true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phase carries over between reads, so consecutive buffers continue one unbroken sine
        // instead of restarting at zero.
        var phase = 0.0
        @Suppress("DEPRECATION")
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Each read takes 50 ms, pacing the reader roughly like a real recorder rather
                // than handing out audio as fast as it is asked.
                Thread.sleep(50)
                // Fills sizeInBytes / 2 16-bit samples; an odd trailing byte keeps its old value.
                for (i in 0 until sizeInBytes / 2) {
                    val s = (sin(phase) * 8000).toInt()
                    // Advances 2π·440/16000 per sample, so at 16 000 samples a second the tone is
                    // 440 Hz. For example, 160 samples cover 4.4 cycles.
                    phase += 2 * Math.PI * 440 / 16000
                    // Little-endian PCM puts the low byte first and the high byte from s shr 8
                    // second. For s = -8000 (0xE0C0) that is 0xC0, then 0xE0.
                    audioData[offsetInBytes + 2 * i] = s.toByte()
                    audioData[offsetInBytes + 2 * i + 1] = (s shr 8).toByte()
                }
                // Reports the whole request as filled, so reads never come back short.
                return sizeInBytes
            }
        })
    }

    @After
    fun tearDown() {
        // Only tests that called open() have a service to destroy. It is destroyed while the
        // server still runs.
        if (::controller.isInitialized) controller.destroy()
        // Runs whatever the destroy posted to the main looper before the server shuts down.
        shadowOf(Looper.getMainLooper()).idle()
        server.shutdown()
        System.clearProperty("nkb.api.base_url")
        System.clearProperty("nkb.voice.ws_url")
    }

    /**
     * Sets the capabilities of the active network: INTERNET only when online, VALIDATED only when
     * validated, always over Wi-Fi. So network(online = false) keeps VALIDATED but drops INTERNET,
     * and network(validated = false) gives online, unvalidated Wi-Fi.
     */
    private fun network(validated: Boolean = true, online: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Signs in outside the UI. It registers an account, asks for a device challenge, turns it into
     * a binding with DeviceBinder, logs in, then saves the returned tokens so the service finds a
     * session. runBlocking holds the test thread until the session is stored.
     */
    private fun signIn() = runBlocking {
        server.addAccount("a@example.com", "pw123456")
        val store = AuthSessionStore(app)
        // One device id serves the challenge, the binding and the login, so all three name the
        // same device.
        val deviceId = store.getOrCreateDeviceId()
        val client = NkbApiClient(createHttpClient(Telemetry(app)))
        val binding = DeviceBinder(app, null).createBinding(client.requestDeviceChallenge(deviceId, "login"), deviceId)
        val login = client.login("a@example.com", "pw123456", deviceId, "test", binding)
        store.saveSession(login.userId, login.role, login.accessToken, login.refreshToken, login.expiresIn)
    }

    /** Creates the service once, then opens its input view on the editor as the system would. */
    private fun open() {
        // Later calls reuse the same service, panel and host, as when the system shows the
        // keyboard again after hiding it.
        if (!::controller.isInitialized) {
            // The system shows the panel in the keyboard's window; here an activity's window holds it.
            val host = Robolectric.buildActivity(Activity::class.java).setup().get()
            controller = Robolectric.buildService(NkbImeService::class.java).create()
            ime = controller.get()
            panel = ime.onCreateInputView()
            host.setContentView(panel)
        }
        val info = EditorInfo()
        // InputMethodService reads its current input connection from mStartedInputConnection.
        // Setting it to the EditText's connection makes the keyboard's edits land in editor.
        ReflectionHelpers.setField(ime, "mStartedInputConnection", editor.onCreateInputConnection(info))
        ime.onStartInputView(info, false)
    }

    /**
     * Polls up to 400 times, idling the main looper before each check and sleeping 25 ms after a
     * miss. A condition gets about 10 s of sleeps, plus idle time, before the test fails with
     * shows().
     */
    private fun until(what: String, condition: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what; the keyboard shows ${shows()}")
    }

    private fun view(id: Int) = panel.findViewById<TextView>(id)!!

    private fun text(id: Int) = view(id).text.toString()

    /**
     * Status chip, preview, mic label and mic icon texts, in that order, for failure messages.
     */
    private fun shows() = listOf(R.id.status_chip, R.id.preview_text, R.id.mic_label, R.id.mic_icon).map(::text)

    private fun touch(id: Int, action: Int) {
        val now = SystemClock.uptimeMillis()
        // A single pointer at (1, 1) with equal down and event times, sent straight to the view,
        // so DOWN followed later by UP reads as a held press.
        view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    private fun openReady() {
        signIn()
        open()
        until("the socket to be ready") { text(R.id.status_chip) == "就绪" }
    }

    /** Holds the mic until live text shows, releases it and waits for the server's preview. */
    private fun dictate(): String {
        touch(R.id.mic_button, MotionEvent.ACTION_DOWN)
        // Live text ends in an ellipsis while the turn is still capturing; only then is the
        // recording state checked.
        until("live text") { text(R.id.preview_text).endsWith("…") }
        assertEquals(listOf("录音中", "松开发送", "mic"), listOf(text(R.id.status_chip), text(R.id.mic_label), text(R.id.mic_icon)))
        touch(R.id.mic_button, MotionEvent.ACTION_UP)
        until("the preview") { text(R.id.status_chip) == "待上屏" }
        return text(R.id.preview_text)
    }

    @Test
    fun holdingTheMicGivesLiveTextThenAPreviewThatCommitPutsIntoTheEditor() {
        openReady()
        assertEquals("keyboard_voice", text(R.id.mic_icon))
        // Seconds and dBFS vary with how long the hold lasted, so only the description's shape is
        // matched.
        val described = Regex("""\d+\.\d s of audio at -\d+ dBFS \(loud\), 1 sound segment""")
        val first = dictate()
        assertTrue(first, first.matches(described))
        // A second turn over the uncommitted preview shows its own result in its place.
        val preview = dictate()
        assertTrue(preview, preview.matches(described))
        // The coordinator holds the same text the view shows, which is what commit puts into the
        // editor.
        assertEquals(ime.coordinator.previewText, preview)
        assertTrue(view(R.id.commit_button).isEnabled)

        view(R.id.commit_button).performClick()
        until("the commit") { text(R.id.status_chip) == "就绪" }
        assertEquals(preview, editor.text.toString())
        assertFalse(view(R.id.commit_button).isEnabled)
    }

    @Test
    fun clearDropsThePreviewThenCancelsAnActiveTurnThenClearsTheField() {
        openReady()
        // Text set before dictating shows that the first two clears leave the field alone.
        editor.setText("abc")
        dictate()
        // The first clear only drops the preview.
        view(R.id.clear_button).performClick()
        assertEquals("就绪", text(R.id.status_chip))
        assertEquals("按住麦克风说话，结果会显示在这里", text(R.id.preview_text))
        assertEquals("abc", editor.text.toString())

        // A turn cut off by hiding the keyboard waits, offline, for the next connection.
        touch(R.id.mic_button, MotionEvent.ACTION_DOWN)
        until("capture") { ime.coordinator.captureState == CaptureState.CAPTURING }
        // Offline before hiding, so reopening cannot send the turn and it stays queued for the
        // clear below.
        network(online = false)
        ime.onFinishInputView(false)
        open()
        until("the queued turn") { ime.coordinator.captureState == CaptureState.QUEUED }
        view(R.id.clear_button).performClick()
        assertNull(ime.coordinator.currentAudioTurn)
        assertFalse(ime.coordinator.hasPendingTurn())
        assertEquals("当前语音已取消。", ime.coordinator.phaseMessage)
        assertEquals("abc", editor.text.toString())

        // Only the third clear, with no preview and no turn left, empties the field.
        view(R.id.clear_button).performClick()
        assertEquals("", editor.text.toString())
    }

    @Test
    @Config(shadows = [NoMicShadow::class])
    fun aMicThatFailsToStartShowsWhyAndLeavesNoTurnBehind() {
        openReady()
        touch(R.id.mic_button, MotionEvent.ACTION_DOWN)
        // The failure message is set during the press itself, with no idling in between.
        assertEquals("AudioRecord buffer init failed.", ime.coordinator.phaseMessage)
        // The mic is free for the next press, and no turn waits on disk.
        assertEquals(CaptureState.IDLE, ime.coordinator.captureState)
        assertFalse(ime.coordinator.hasPendingTurn())
    }

    @Test
    fun backspaceDeletesOnceOnPressAndRepeatsWhileHeld() {
        open()
        editor.setText("abcdefghijklmnop")
        // The cursor sits after all 16 letters, so each deletion removes the last one.
        editor.setSelection(16)
        touch(R.id.backspace_button, MotionEvent.ACTION_DOWN)
        // The press deletes once, synchronously.
        assertEquals("abcdefghijklmno", editor.text.toString())
        // 340 ms of looper time is still before the repeat starts, so nothing more goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(340))
        assertEquals("abcdefghijklmno", editor.text.toString())
        // From 350 ms on, one more every 55 ms while the finger stays down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val held = editor.text.toString()
        // By 640 ms, repeats at 350, 405, 460, 515, 570 and 625 ms delete six more, leaving 9. Up
        // to 12 allows for slack, and startsWith checks the deletions came off the end.
        assertTrue(held, held.length in 9..12 && "abcdefghijklmno".startsWith(held))
        touch(R.id.backspace_button, MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(held, editor.text.toString())
    }

    @Test
    fun switchOpensThePickerAndSettingsOpensTheSettingsScreen() {
        open()
        // Reset because the counter is static across tests.
        PickerShadow.shown = 0
        view(R.id.switch_ime_button).performClick()
        assertEquals(1, PickerShadow.shown)

        view(R.id.settings_button).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component?.className)
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings an
        // existing settings screen forward instead of stacking another above it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP, started.flags)
    }

    @Test
    fun theLanguagePopupSavesBothLanguagesAndRePreparesTheSession() {
        openReady()
        view(R.id.language_button).performClick()
        // The last PopupWindow Robolectric saw shown on the application.
        val popup = shadowOf(app).latestPopupWindow!!.contentView
        val input = popup.findViewById<MaterialAutoCompleteTextView>(R.id.input_language_view)!!
        val output = popup.findViewById<MaterialAutoCompleteTextView>(R.id.output_language_view)!!
        assertEquals(listOf("auto", "en"), listOf(ime.coordinator.currentInputLanguage, ime.coordinator.currentOutputLanguage))
        input.setText("en")
        output.setText("zh")
        popup.findViewById<Button>(R.id.confirm_language_popup_button)!!.performClick()
        // The server answers the new prepare_session with session_ready.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }

        val prefs = PreferencesStore(app)
        // Confirming stores both choices in PreferencesStore.
        assertEquals(listOf("en", "zh"), listOf(prefs.inputLanguage(), prefs.outputLanguage()))
        // The open socket now describes the audio in English and answers in Chinese.
        val preview = dictate()
        // With output zh, the preview comes back as the Chinese form of the same description.
        assertTrue(preview, preview.matches(Regex("""\d+\.\d秒录音，音量-\d+ dBFS（很响），听到1段声音""")))
        // The transcription keeps the English form, since input is now en.
        assertTrue(ime.coordinator.lastTranscription, ime.coordinator.lastTranscription.contains(" s of audio"))
    }

    @Test
    fun hidingTheKeyboardMidTurnQueuesTheTurnAndTheNextOpenSendsIt() {
        openReady()
        touch(R.id.mic_button, MotionEvent.ACTION_DOWN)
        until("live text") { text(R.id.preview_text).endsWith("…") }
        val turn = ime.coordinator.currentAudioTurn!!
        // Hiding while the finger is still down queues the turn synchronously, as the asserts made
        // before any idling show.
        ime.onFinishInputView(false)
        assertEquals(CaptureState.QUEUED, ime.coordinator.captureState)
        assertTrue(ime.coordinator.hasPendingTurn())
        shadowOf(Looper.getMainLooper()).idle()
        // The first socket never finished the turn: the server has it, but not completed.
        assertFalse(server.turn(turn.turnId)!!.completed)

        open()
        until("the preview") { text(R.id.status_chip) == "待上屏" }
        // The whole turn went out again on the new socket.
        assertTrue(server.turn(turn.turnId)!!.completed)
        // Every captured byte arrived, so the server's count equals the turn's totalBytes.
        assertEquals(turn.totalBytes, server.turn(turn.turnId)!!.audioBytes().size)
        assertFalse(ime.coordinator.hasPendingTurn())
    }

    @Test
    fun aPoorNetworkSendsTheTurnWholeOverHttp() {
        signIn()
        network(validated = false)
        open()
        assertEquals("Wi-Fi 受限网络", view(R.id.network_chip).contentDescription)
        touch(R.id.mic_button, MotionEvent.ACTION_DOWN)
        val turnId = ime.coordinator.currentAudioTurn!!.turnId
        // At the 16 000 samples a second the tone assumes, 6400 bytes of 16-bit audio are 3200
        // samples, or 0.2 s.
        until("some audio") { ime.coordinator.currentAudioTurn!!.totalBytes >= 6400 }
        touch(R.id.mic_button, MotionEvent.ACTION_UP)
        until("the preview") { text(R.id.status_chip) == "待上屏" }
        // The server recorded this turn as sent whole over HTTP, not streamed.
        assertEquals("buffered_http", server.turn(turnId)!!.transport)
        assertTrue(text(R.id.preview_text).endsWith("1 sound segment"))
    }

    @Test
    fun offlineShowsOnTheNetworkChipAndDisablesTheMic() {
        signIn()
        network(online = false)
        open()
        val chip = view(R.id.network_chip)
        assertEquals("无网络", chip.contentDescription)
        assertEquals(ContextCompat.getColor(app, R.color.ime_network_offline), chip.currentTextColor)
        assertEquals(listOf("离线", "离线", "mic_off"), listOf(text(R.id.status_chip), text(R.id.preview_text), text(R.id.mic_icon)))
        assertFalse(view(R.id.mic_button).isEnabled)
    }

    @Test
    @Config(qualifiers = "en")
    fun signedOutTheKeyboardAsksToSignIn() {
        // The app language follows the system, here English.
        open()
        assertEquals(listOf("Not signed in", "Please sign in on the Settings screen first", "mic_off"), listOf(text(R.id.status_chip), text(R.id.preview_text), text(R.id.mic_icon)))
        assertFalse(view(R.id.mic_button).isEnabled)
    }

    @Test
    fun loginAndLogoutInSettingsReachTheKeyboard() {
        server.addAccount("b@example.com", "pw123456")
        open()
        assertEquals("未登录", text(R.id.status_chip))
        // A real SettingsActivity in the same process; its login must reach the keyboard that is
        // already open, with no reopening.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.settings_login).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.login_email).setText("b@example.com")
        dialog.findViewById<EditText>(R.id.login_password).setText("pw123456")
        dialog.findViewById<View>(R.id.dialog_submit).performClick()
        until("the login to reach the keyboard") { text(R.id.status_chip) == "就绪" }
        assertTrue(view(R.id.mic_button).isEnabled)

        settings.findViewById<View>(R.id.settings_logout).performClick()
        until("the logout to reach the keyboard") { text(R.id.status_chip) == "未登录" }
        assertFalse(view(R.id.mic_button).isEnabled)
    }

    @Test
    fun anUpdateFoundShowsItsNoticeInThePreview() {
        // One build above 37, so the keyboard finds an update.
        server.latestRelease = StubServer.Release("0.4.18", 38)
        open()
        until("the update notice") { text(R.id.preview_text) == "有新版本可用（0.4.18），请在设置中更新" }
    }
}
