/*
 * Runs VoiceInputSession against StubServer over a real socket and HTTP, driving its state
 * directly. start() wires the session and its collaborators. pressMic() opens a turn and feeds
 * synthetic PCM through a shadowed AudioRecord, and speakAndRelease() ends the turn and waits for
 * the preview. The tests then check which transport carried the audio, how many bytes arrived, the
 * token refresh, the cancel timeout and the filtering of stale events. Waiting is done by polling
 * with the main looper idled, since results come back on it.
 */
package app.session

import android.Manifest
import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.audio.AudioCapture
import app.integrity.AppIntegrityChecker
import app.log.Telemetry
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PendingTurnMetadata
import app.storage.PendingTurnStore
import app.storage.PreferencesStore
import java.io.File
import java.time.Duration
import java.util.UUID
import kotlin.math.sin
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import language.LanguageResolver
import network.NetworkMonitor
import network.NkbApiClient
import network.ServerMessageCodec
import network.SpeechSession
import network.createHttpClient
import network.requestProofPolicyFrom
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.AndroidKeyStoreProvider
import stubs.StubServer

/**
 * The voice session against the stand-in server, set up as NkbImeService.onCreate and
 * onStartInputView do, with a user logged in through the app's own client. The mic press below
 * repeats NkbImeService.handleMicTouch's steps.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceInputSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer().start().applySystemProperties()
    private lateinit var session: VoiceInputSession

    @After
    fun tearDown() {
        session.closeSocket("test_done")
        session.capture.stop()
        session.scope.cancel()
        ShadowAudioRecord.clearSource()
        server.shutdown()
    }

    private fun start(validated: Boolean = true, spoilToken: Boolean = false) {
        // The key provider, the audio permission and the network state must all be in place before
        // the session below reads them.
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Without VALIDATED the session rates the network POOR, which the poor-network test relies
        // on.
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        server.addAccount("user@example.com", "secret")
        val telemetry = Telemetry(app)
        val httpClient = createHttpClient(telemetry)
        val client = NkbApiClient(httpClient)
        val authStore = AuthSessionStore(app)
        val binder = DeviceBinder(app, telemetry)
        runBlocking {
            val deviceId = authStore.getOrCreateDeviceId()
            val login = client.login("user@example.com", "secret", deviceId, "Robolectric", binder.createBinding(client.requestDeviceChallenge(deviceId, "login"), deviceId))
            // spoilToken swaps in an access token the server won't accept while keeping the real
            // refresh token, so the socket upgrade is refused and a refresh has to follow.
            val access = if (spoilToken) "spoilt.token.value" else login.accessToken
            authStore.saveSession(login.userId, login.role, access, login.refreshToken, login.expiresIn)
        }
        session = VoiceInputSession(
            context = app,
            authStore = authStore,
            deviceBinder = binder,
            uploadClient = client,
            networkMonitor = NetworkMonitor(app),
            speechSession = SpeechSession(httpClient, telemetry),
            capture = AudioCapture(telemetry),
            pendingTurnStore = PendingTurnStore(File(app.filesDir, "pending-turn")),
            preferencesStore = PreferencesStore(app),
            languageResolver = LanguageResolver(app),
            integrityChecker = AppIntegrityChecker(app),
            telemetry = telemetry,
        )
        // These flags are set before the start-up steps below, so those steps see a started,
        // visible keyboard.
        session.started = true
        session.imeVisible = true
        session.evaluateIntegrity("client.integrity_evaluated")
        session.proofChallengeState = requestProofPolicyFrom(null, null, true)
        session.authSession = authStore.loadSession()
        session.refreshConnectivity("coordinator_start")
        // The network watcher runs in the session's own scope, so cancelling that scope in
        // tearDown ends it.
        session.networkJob = session.scope.launch { session.observeNetworkChanges() }
        // resumePendingTurn runs before the first publish, so a turn left in the pending store is
        // picked up first.
        session.resumePendingTurn()
        session.publishState()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Each condition gets ten seconds; on timeout, check throws IllegalStateException naming
        // what was awaited.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // Main-looper work runs on every poll, so results the session posts there become
            // visible.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Mic down: a new turn, live if the socket is ready, else recorded locally until it is.
    private fun pressMic(): BufferedAudioTurn {
        // The source returns 8 full reads, each after a 20 ms pause, and 0 for every later read.
        // The assertions expect 8 × 3200 bytes, so each read fills 3200 bytes.
        var chunks = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                if (chunks++ >= 8) return 0
                for (i in 0 until size / 2) {
                    // A sine of amplitude 8000 stays inside the 16-bit range and is written
                    // little-endian: a sample of 1000 (0x03E8) gives the bytes 0xE8 then 0x03.
                    val sample = (8000 * sin(i * 0.3)).toInt()
                    audioData[offset + 2 * i] = sample.toByte()
                    audioData[offset + 2 * i + 1] = (sample shr 8).toByte()
                }
                return size
            }
        })
        // Timers left from an earlier turn are cancelled before the new turn starts.
        session.cancelPendingTimers()
        val turnId = "turn_" + UUID.randomUUID().toString().replace("-", "")
        // A turn goes live only when the socket is connected and no cancel is outstanding;
        // otherwise it is recorded locally.
        val localOnly = !(session.socketConnected && session.cancellingTurnId == null)
        // A live turn fails the test here unless startAudio is accepted.
        if (!localOnly) assertTrue(session.speechSession.startAudio(session.deviceId, turnId))
        // A local-only turn gets a ready deadline 10,000 ms from now; a live turn has none.
        val turn = BufferedAudioTurn(
            turnId = turnId,
            inputLanguageCode = session.currentInputLanguage,
            outputLanguageCode = session.currentOutputLanguage,
            upstreamStarted = !localOnly,
            readyDeadlineAtMillis = if (!localOnly) null else System.currentTimeMillis() + 10000L,
        )
        session.currentAudioTurn = turn
        session.captureState = CaptureState.CAPTURING
        // The stored transport follows the network quality: POOR gives buffered_http, anything
        // else live_stream.
        val quality = session.networkStatus.quality
        session.pendingTurnStore.writeMetadata(
            PendingTurnMetadata(turnId, turn.startedAtMillis, System.currentTimeMillis(), 16000, quality.name, turn.inputLanguageCode, turn.outputLanguageCode, false, null,
                if (quality == NetworkQuality.POOR) "buffered_http" else "live_stream"),
        )
        session.attachTurn(turn)
        val capture = session.capture
        capture.active.set(true)
        // 16 kHz mono 16-bit PCM, the same rate written to the turn metadata; the 12,800-byte
        // buffer holds four 3,200-byte reads.
        val record = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
            .setBufferSizeInBytes(12800)
            .build()
        capture.audioRecord = record
        record.startRecording()
        // Each chunk the loop reads goes to onAudioChunk, which the tests observe as
        // turn.totalBytes growing.
        capture.captureJob = capture.scope.launch { capture.readLoop(record) { chunk -> session.onAudioChunk(chunk) } }
        // expectedTurnId lets the session discard events for any other turn, as the last test
        // checks.
        session.expectedTurnId = turnId
        session.previewState = PreviewState.RECORDING
        session.publishState()
        // A local-only turn waits in the background for the socket to become ready before its
        // buffered audio is sent.
        if (localOnly) session.scope.launch { session.awaitSocketReady() }
        return turn
    }

    private fun speakAndRelease(turn: BufferedAudioTurn) {
        // All 8 reads (25,600 bytes) are in before release, so the byte counts checked afterwards
        // are exact.
        waitUntil("recorded audio") { turn.totalBytes >= 8 * 3200 }
        session.stopMicPress()
        // Release ends capture, but the preview comes back asynchronously, hence the wait.
        waitUntil("the preview") { session.uiStateFlow.value.phase == PreviewState.PREVIEW_READY }
        assertTrue(session.previewText.isNotBlank())
        assertEquals(CaptureState.IDLE, session.captureState)
    }

    @Test
    fun turnAudioReachesTheServerAndItsPreviewComesBack() {
        start()
        // The mic is pressed only after session_ready, so the turn streams live from its first
        // chunk.
        waitUntil("session_ready") { session.isSocketReady() }
        val turn = pressMic()
        assertTrue(turn.upstreamStarted)
        speakAndRelease(turn)
        val received = server.turn(turn.turnId)!!
        assertEquals("live_stream", received.transport)
        // All 25,600 bytes arrived over the live stream.
        assertEquals(8 * 3200, received.audioBytes().size)
    }

    @Test
    fun audioRecordedBeforeSessionReadyIsFlushedAfterIt() {
        start()
        // Pressed before the socket is ready, so the turn starts local-only and its audio is
        // flushed once session_ready arrives.
        assertFalse(session.isSocketReady())
        val turn = pressMic()
        assertFalse(turn.upstreamStarted)
        speakAndRelease(turn)
        // The server has exactly what was buffered, and the transport is still live_stream because
        // the network is good.
        assertEquals(turn.chunks.sumOf { it.size }, server.turn(turn.turnId)!!.audioBytes().size)
        assertEquals("live_stream", server.turn(turn.turnId)!!.transport)
    }

    @Test
    fun turnOnAPoorNetworkGoesToPostTurns() {
        // An unvalidated network sends the turn over HTTP as one buffered upload carrying the same
        // 25,600 bytes.
        start(validated = false)
        assertEquals(NetworkQuality.POOR, session.networkStatus.quality)
        val turn = pressMic()
        speakAndRelease(turn)
        assertEquals("buffered_http", server.turn(turn.turnId)!!.transport)
        assertEquals(8 * 3200, server.turn(turn.turnId)!!.audioBytes().size)
    }

    @Test
    fun unauthorizedUpgradeRefreshesTheTokenAndReconnects() {
        start(spoilToken = true)
        // The refused upgrade leads to a refresh and a new socket, after which the stored access
        // token is no longer the spoilt one.
        waitUntil("session_ready after the refresh") { session.isSocketReady() }
        assertNotEquals("spoilt.token.value", session.authStore.loadSession()!!.accessToken)
    }

    @Test
    fun cancelNotConfirmedWithinTwoSecondsClosesAndReconnects() {
        start()
        waitUntil("session_ready") { session.isSocketReady() }
        val firstSession = session.sessionId
        // A cancel the server never answers.
        session.cancellingTurnId = "turn_unanswered"
        // Started by hand with a turn id the server never saw, so no confirmation can arrive.
        session.cancelJob = session.scope.launch { session.awaitTurnCancelled("turn_unanswered") }
        // The looper's clock moves 1,900 ms and then 100 ms more: at 1,900 ms the socket is still
        // up, and by 2,000 ms the timeout has closed it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertTrue(session.socketConnected)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals("TURN_CANCEL_TIMEOUT", session.errorCode)
        assertFalse(session.socketConnected)
        // A reconnect follows on its own, with a session id different from the first.
        waitUntil("a new session") { session.isSocketReady() && session.sessionId != firstSession }
    }

    @Test
    fun eventForAnotherTurnIdIsDiscarded() {
        start()
        waitUntil("session_ready") { session.isSocketReady() }
        val turn = pressMic()
        waitUntil("recorded audio") { turn.totalBytes > 0 }
        // The message has the right session id but a different turn id, so only the turn check can
        // reject it.
        val stale = """{"type":"tool_call","session_id":"${session.sessionId}","turn_id":"turn_other","preview_text":"旧结果"}"""
        runBlocking { session.handleSessionEvent(ServerMessageCodec.parseServerMessage(stale)) }
        // The preview text, the phase and the current turn are all left untouched.
        assertEquals("", session.previewText)
        assertEquals(PreviewState.RECORDING, session.previewState)
        assertEquals(turn, session.currentAudioTurn)
    }
}
