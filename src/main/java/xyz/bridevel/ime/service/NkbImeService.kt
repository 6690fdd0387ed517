package xyz.bridevel.ime.service

import android.Manifest
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.audio.AudioCapture
import network.createHttpClient
import network.requestProofPolicyFrom
import app.ime.handlers.BackspaceRepeater
import app.ime.handlers.AuthStateReceiver
import app.ime.handlers.UpdateNoticeJob
import app.integrity.AppIntegrityChecker
import language.LanguageCatalogItem
import language.LanguageResolver
import network.NetworkMonitor
import network.NkbApiClient
import app.storage.DeviceBinder
import app.session.BufferedAudioTurn
import app.session.CaptureState
import app.session.ImeUiState
import app.session.NetworkQuality
import app.session.PreviewState
import app.session.VoiceInputSession
import app.storage.AuthSessionStore
import app.storage.PendingTurnMetadata
import app.storage.PendingTurnStore
import app.storage.PreferencesStore
import app.storage.applyAppLocale
import network.SpeechSession
import app.log.Telemetry
import app.update.UpdateManager
import xyz.bridevel.ime.NkbApplication
import xyz.bridevel.ime.R
import xyz.bridevel.ime.settings.SettingsActivity

/**
 * One instance owns the coordinator, the update manager, the view references and two coroutine
 * scopes. View fields stay unset until onCreateInputView, so render and the popup check them
 * before use.
 */
class NkbImeService : InputMethodService() {
    companion object {
        /**
         * Wait before the first repeated delete while backspace is held; the press itself already
         * deletes one character at once.
         */
        private const val BACKSPACE_REPEAT_INITIAL_DELAY_MS = 350L
        /**
         * Period between repeated deletes after the first delay. It is not private, so code
         * outside this class can read it.
         */
        const val BACKSPACE_REPEAT_INTERVAL_MS = 55L
        /**
         * Most characters read on each side of the cursor in the fallback clear. For example, with
         * 30,000 characters before the cursor only the nearest 20,000 are deleted.
         */
        private const val CLEAR_TEXT_LOOKAROUND_CHARS = 20_000
    }

    /**
     * The SupervisorJob keeps one failing child, such as the update-notice job, from cancelling
     * the render collector. Main.immediate runs work at once when already on the main thread.
     * onDestroy cancels the scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Assigned in onCreate. Any access before that throws UninitializedPropertyAccessException,
     * which is why every other callback relies on onCreate having run.
     */
    lateinit var coordinator: VoiceInputSession
    lateinit var updateManager: UpdateManager
    /**
     * Collector that feeds uiStateFlow into render. It is cancelled first in onDestroy so no
     * render runs during teardown.
     */
    private var renderJob: Job? = null
    private lateinit var telemetry: Telemetry
    /**
     * The same LanguageResolver instance is handed to the coordinator as languageResolver, so
     * render and the popup see the same catalog the coordinator resolves against.
     */
    private lateinit var languageCatalogRepository: LanguageResolver
    /**
     * Root of the inflated input view. It anchors and sizes the language popup, and the popup does
     * nothing until it is set.
     */
    private lateinit var inputRootView: View
    private lateinit var statusChipView: TextView
    private lateinit var networkChipView: TextView
    private lateinit var previewTextView: TextView
    private lateinit var micLabelView: TextView
    private lateinit var micIconView: TextView
    private lateinit var clearIconView: TextView
    private lateinit var commitIconView: TextView
    private lateinit var backspaceIconView: TextView
    private lateinit var switchImeIconView: TextView
    private lateinit var settingsIconView: TextView
    private lateinit var micButton: Button
    private lateinit var clearButton: Button
    private lateinit var commitButton: Button
    /**
     * Not private, like backspaceRepeatActive and deleteBeforeCursorOnce, so the repeat runnable
     * built from this service can reach it.
     */
    lateinit var backspaceButton: Button
    private lateinit var switchImeButton: Button
    private lateinit var settingsButton: Button
    private lateinit var languageButton: Button
    /**
     * Kept so the popup can be dismissed when it is reopened, when the keyboard hides and when the
     * service is destroyed.
     */
    private var languagePopupWindow: PopupWindow? = null
    /**
     * Pointer that started the current mic press, or INVALID_POINTER_ID when there is none. Up,
     * cancel and outside events call stopMicPress only while it is set, and render resets it
     * whenever capture is not running.
     */
    private var micActivePointerId = MotionEvent.INVALID_POINTER_ID
    /**
     * True from the first scheduled repeat until stopBackspaceRepeat. It keeps a second press from
     * posting a second runnable and limits stop telemetry to real transitions.
     */
    var backspaceRepeatActive = false
    /**
     * When not blank, previewPlaceholder shows this text ahead of every state-based message.
     */
    var imeUpdateNotice: String? = null

    /**
     * Registered in onCreate for the auth-state action and unregistered in onDestroy.
     */
    private val authStateReceiver = AuthStateReceiver(this)
    /**
     * A single runnable instance, so removeCallbacks can always find and drop the one that was
     * posted.
     */
    private val backspaceRepeatRunnable = BackspaceRepeater(this)

    override fun onCreate() {
        super.onCreate()
        (application as? NkbApplication)?.appComponent()?.log("ime_service_onCreate")
        // Built before everything else because the HTTP client and the coordinator both take it.
        telemetry = Telemetry(applicationContext)
        languageCatalogRepository = LanguageResolver(applicationContext)
        // One HTTP client is shared by the upload client, the speech session and the update
        // manager's API client.
        val httpClient = createHttpClient(telemetry)
        // Coordinator wiring. Pending turns are kept in files under filesDir/pending-turn, so a
        // turn that is queued here can be resumed after the keyboard closes or the service
        // restarts.
        coordinator = VoiceInputSession(
            context = this,
            authStore = AuthSessionStore(applicationContext),
            deviceBinder = DeviceBinder(applicationContext, telemetry),
            uploadClient = NkbApiClient(httpClient),
            networkMonitor = NetworkMonitor(applicationContext),
            speechSession = SpeechSession(httpClient, telemetry),
            capture = AudioCapture(telemetry),
            pendingTurnStore = PendingTurnStore(File(applicationContext.filesDir, "pending-turn")),
            preferencesStore = PreferencesStore(applicationContext),
            languageResolver = languageCatalogRepository,
            integrityChecker = AppIntegrityChecker(applicationContext),
            telemetry = telemetry
        )
        // The update manager gets its own API client and preferences store, built over the same
        // HTTP client and context.
        updateManager = UpdateManager(
            context = applicationContext,
            apiClient = NkbApiClient(httpClient),
            preferencesStore = PreferencesStore(applicationContext),
            telemetry = telemetry
        )
        // The started flag guards the start sequence, so it runs at most once for this
        // coordinator.
        if (!coordinator.started) {
            coordinator.started = true
            // First integrity check, logged under this event name. onStartInputView checks again
            // on every opening.
            coordinator.evaluateIntegrity("client.integrity_evaluated")
            val preferences = coordinator.preferencesStore
            // Stored codes pass through the resolver before use. onStartInputView repeats both
            // lines, so a change made in settings while the keyboard was hidden is picked up.
            coordinator.currentInputLanguage = coordinator.languageResolver.resolveInput(preferences.inputLanguage())
            coordinator.currentOutputLanguage = coordinator.languageResolver.resolveOutput(preferences.outputLanguage())
            // Proof policy built from the stored supported versions, the preferred version and a
            // challenge flag that is treated as true when it has never been stored.
            coordinator.proofChallenge = requestProofPolicyFrom(
                preferences.supportedRequestProofVersions(),
                preferences.preferredRequestProofVersion(),
                preferences.prefs.getBoolean("request_proof_challenge_supported", true)
            )
            // A null session means logged out. Capture, clear and the opening logic all branch on
            // this.
            coordinator.session = coordinator.authStore.loadSession()
            val networkMonitor = coordinator.networkMonitor
            // The registered flag keeps the default-network callback from being registered twice.
            // onDestroy unregisters it and clears the flag.
            if (!networkMonitor.registered) {
                networkMonitor.registered = true
                networkMonitor.connectivityManager.registerDefaultNetworkCallback(networkMonitor.networkCallback)
                // Seeds the state with the current status so readers have a value before the first
                // callback arrives.
                networkMonitor.state.value = networkMonitor.currentState()
            }
            coordinator.refreshConnectivity("coordinator_start")
            // Runs in the coordinator's scope and is stored as networkJob, which onDestroy
            // cancels.
            coordinator.networkJob = coordinator.scope.launch {
                coordinator.observeNetworkChanges()
            }
            // A turn left in the pending store by an earlier run is resumed before the first state
            // is published.
            coordinator.resumePendingTurn()
            coordinator.notifyState()
        }
        // Auth changes made elsewhere in the app arrive as this broadcast. RECEIVER_NOT_EXPORTED
        // stops other apps from sending it.
        val filter = IntentFilter("xyz.bridevel.ime.AUTH_STATE_CHANGED")
        ContextCompat.registerReceiver(
            this,
            authStateReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Every published state reaches render. render returns at once until the views exist,
        // which is why onCreateInputView renders once itself.
        renderJob = serviceScope.launch {
            coordinator.uiStateFlow.collectLatest { state ->
                render(state)
            }
        }
    }

    override fun onCreateInputView(): View {
        (application as? NkbApplication)?.appComponent()?.log("ime_service_onCreateInputView")
        // Every view field is rebound here, so when the system recreates the input view, render
        // and the listeners act on the new views.
        val view = layoutInflater.inflate(2131492978, null)
        inputRootView = view
        statusChipView = view.findViewById(R.id.status_chip)
        networkChipView = view.findViewById(R.id.network_chip)
        previewTextView = view.findViewById(R.id.preview_text)
        micLabelView = view.findViewById(R.id.mic_label)
        micIconView = view.findViewById(R.id.mic_icon)
        clearIconView = view.findViewById(R.id.clear_icon)
        commitIconView = view.findViewById(R.id.commit_icon)
        backspaceIconView = view.findViewById(R.id.backspace_icon)
        switchImeIconView = view.findViewById(R.id.switch_ime_icon)
        settingsIconView = view.findViewById(R.id.settings_icon)
        clearButton = view.findViewById(R.id.clear_button)
        micButton = view.findViewById(R.id.mic_button)
        commitButton = view.findViewById(R.id.commit_button)
        languageButton = view.findViewById(R.id.language_button)
        backspaceButton = view.findViewById(R.id.backspace_button)
        switchImeButton = view.findViewById(R.id.switch_ime_button)
        settingsButton = view.findViewById(R.id.settings_button)

        clearButton.setOnClickListener { handleClearAction() }
        commitButton.setOnClickListener { commitPreview() }
        languageButton.setOnClickListener { showLanguageSelectionPopup() }
        // Press deletes once and starts the repeat. Up, cancel and outside stop it. Every other
        // action still returns true, so the button keeps receiving the whole gesture.
        backspaceButton.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // render disables the button when there is no input connection. Returning
                    // false on a disabled press leaves the gesture to other views.
                    if (!backspaceButton.isEnabled) {
                        return@setOnTouchListener false
                    }
                    deleteBeforeCursorOnce()
                    startBackspaceRepeat()
                    true
                }

                MotionEvent.ACTION_UP -> {
                    stopBackspaceRepeat("up")
                    true
                }

                // ACTION_OUTSIDE stops the repeat too, so a finger that leaves the button does not
                // keep deleting.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    stopBackspaceRepeat("cancel")
                    true
                }

                else -> true
            }
        }
        // Opens the system keyboard picker. When no InputMethodManager is available nothing
        // happens.
        switchImeButton.setOnClickListener {
            getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
        }
        // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP
        // reuses a settings screen that is already on that task's stack.
        settingsButton.setOnClickListener {
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }
        // The root view goes along so the mic handler can stop the parent from taking over the
        // press.
        micButton.setOnTouchListener { _, event -> handleMicTouch(view, event) }
        // States published before inflation were dropped by render's guard, so the current value
        // is drawn once here.
        render(coordinator.uiStateFlow.value)
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Marks the keyboard as shown; onFinishInputView clears it.
        coordinator.imeVisible = true
        val preferences = coordinator.preferencesStore
        coordinator.currentInputLanguage = coordinator.languageResolver.resolveInput(preferences.inputLanguage())
        coordinator.currentOutputLanguage = coordinator.languageResolver.resolveOutput(preferences.outputLanguage())
        // Languages and integrity are refreshed before the opening telemetry, so the event reports
        // the current network, login and phase.
        coordinator.evaluateIntegrity("client.integrity_evaluated")
        coordinator.refreshConnectivity("ime_opened")
        coordinator.telemetry.track(
            "client.ime_opened",
            deviceId = coordinator.deviceId,
            payload = mapOf(
                "network_quality" to coordinator.networkStatus.quality.name,
                "network_label" to coordinator.networkStatus.label,
                "is_logged_in" to (coordinator.session != null),
                "phase" to coordinator.phase.name
            )
        )
        // Evaluated again, this time without an event name, right before integrity.ok is read
        // below.
        coordinator.evaluateIntegrity(null)
        // Reloaded on each opening so a login or logout done in settings while the keyboard was
        // hidden takes effect.
        val session = coordinator.authStore.loadSession()
        coordinator.session = session
        // Three outcomes, checked in this order: failed integrity blocks voice input, a missing
        // session drops the connection, and otherwise the phase follows the socket.
        if (!coordinator.integrity.ok) {
            coordinator.cancelReconnect()
            // A visible preview stays usable for commit or clear even when blocked, so the phase
            // is PREVIEW_READY rather than ERROR.
            coordinator.phase = if (coordinator.hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.ERROR
            coordinator.helperText = "应用完整性校验失败，请安装官方版本。"
            coordinator.lastError = "APP_INTEGRITY_BLOCKED"
        } else if (session == null) {
            // Logged out: reconnect attempts and the last transcription are reset and the socket
            // closes with reason auth_cleared.
            coordinator.reconnectAttempts = 0
            coordinator.cancelReconnect()
            coordinator.lastTranscription = ""
            coordinator.disconnect("auth_cleared")
            coordinator.phase = if (coordinator.hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.IDLE
            // The helper text has a fixed order of priority. A cached pending turn is mentioned
            // first, then a preview that can still be used, and otherwise the user is asked to log
            // in.
            coordinator.helperText = if (coordinator.hasPendingTurn()) {
                "登录已失效；上一轮语音已缓存，请重新登录后继续发送。"
            } else if (coordinator.hasVisiblePreview()) {
                "当前预览仍可上屏或清空；重新登录后才能继续新一轮语音。"
            } else {
                "请先在设置页登录"
            }
        } else {
            coordinator.reconnectAttempts = 0
            // A visible preview wins over the socket state, so an existing result is not hidden by
            // a connection phase.
            coordinator.phase = if (coordinator.hasVisiblePreview()) PreviewState.PREVIEW_READY else coordinator.computeSocketState()
            coordinator.helperText = coordinator.defaultHelperText()
        }
        coordinator.notifyState()
        // Publishes the refreshed state first, then resumes any pending turn, which can change it
        // again.
        coordinator.resumePendingTurn()
        // Account status is refreshed in the coordinator's scope and not awaited, so opening does
        // not wait on the network.
        coordinator.scope.launch {
            coordinator.refreshAccountStatus()
        }
        // Starts the update-notice job; its outcome appears through imeUpdateNotice in the
        // placeholder.
        maybeRefreshUpdateNotice()
        // This renders directly. The update notice set by the launch above appears when that job
        // renders at the end of its check.
        render(coordinator.uiStateFlow.value)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        // The popup is anchored to the input view, so it is dismissed before the view goes away.
        languagePopupWindow?.dismiss()
        stopBackspaceRepeat("ime_hidden")
        coordinator.imeVisible = false
        coordinator.cancelPendingTimers()
        coordinator.cancelReconnect()
        // The transcription is cleared on every hide, whichever branch below runs.
        coordinator.lastTranscription = ""
        val pendingTurnStore = coordinator.pendingTurnStore
        val capture = coordinator.capture
        // First branch: the mic is recording. Recording stops, the turn is marked ended and
        // pending, and the capture state becomes QUEUED, so the next opening sends the recorded
        // audio.
        if (coordinator.captureState == CaptureState.CAPTURING && capture.active.get()) {
            capture.stop()
            coordinator.currentAudioTurn?.captureStopped = true
            runCatching { pendingTurnStore.markRecordingEnded() }
            // The closed socket takes the server's half of the turn with it, so the next open
            // sends the turn whole.
            runCatching { pendingTurnStore.markPending() }
            coordinator.updateCaptureState(CaptureState.QUEUED)
            // The expected turn id is kept so that, after the socket reconnects, replies are
            // matched to this queued turn.
            coordinator.expectedTurnId = coordinator.currentAudioTurn?.turnId
            coordinator.helperText = "输入法已收起，本轮语音已缓存；下次打开后会继续发送。"
            coordinator.disconnect("ime_hidden_capture")
            coordinator.notifyState()
        } else if (coordinator.captureState != CaptureState.QUEUED &&
            (coordinator.captureState != CaptureState.UPLOADING || coordinator.turnFinalized)
        ) {
            // Second branch: nothing is queued and either no upload is running or the turn is
            // already finalized, so nothing is left to send. The mic stops, the expected turn is
            // dropped and the socket closes.
            capture.stop()
            coordinator.expectedTurnId = null
            coordinator.setPreviewOwnedLocally(hidden = true)
            coordinator.disconnect("ime_hidden")
            // A preview that survives the close belongs to a closed session, so it is offered only
            // for commit or clear.
            if (coordinator.hasVisiblePreview()) {
                coordinator.phase = PreviewState.PREVIEW_READY
                coordinator.helperText = "当前预览来自旧会话，只能上屏或清空。"
            } else {
                coordinator.phase = coordinator.computeSocketState()
                coordinator.helperText = coordinator.defaultHelperText()
            }
            coordinator.notifyState()
        } else {
            // Third branch: a QUEUED turn, or an UPLOADING turn the server has not finalized. It
            // stays pending under its id and is sent on the next opening.
            coordinator.expectedTurnId = coordinator.currentAudioTurn?.turnId
            coordinator.updateCaptureState(CaptureState.QUEUED)
            runCatching { pendingTurnStore.markPending() }
            coordinator.helperText = "输入法已收起，上一轮语音会在下次打开后继续发送。"
            coordinator.disconnect("ime_hidden_pending")
            coordinator.notifyState()
        }
        // super runs after all coordinator cleanup.
        super.onFinishInputView(finishingInput)
    }

    /**
     * The keyboard never switches to fullscreen extract mode, so the app's own field stays visible
     * above it.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * Cursor and selection changes can change whether the field holds text, which decides the
     * clear button's state.
     */
    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd
        )
        // Redraws from the current value. No new state is published, only the buttons that depend
        // on the field are refreshed.
        render(coordinator.uiStateFlow.value)
    }

    override fun onDestroy() {
        // The collector and the UI helpers stop first, so teardown below does not trigger redraws
        // or a repeating delete.
        renderJob?.cancel()
        languagePopupWindow?.dismiss()
        stopBackspaceRepeat("service_destroyed")
        unregisterReceiver(authStateReceiver)
        // Every coordinator job is cancelled before capture and the socket are shut down.
        coordinator.socketJob?.cancel()
        coordinator.networkJob?.cancel()
        coordinator.uploadJob?.cancel()
        coordinator.readyTimeoutJob?.cancel()
        coordinator.retryJob?.cancel()
        coordinator.cancelJob?.cancel()
        // A recording still running at destroy time is stopped and marked ended, and its state
        // becomes QUEUED, so the files stay for the next run.
        if (coordinator.captureState == CaptureState.CAPTURING && coordinator.capture.active.get()) {
            coordinator.capture.stop()
            coordinator.currentAudioTurn?.captureStopped = true
            runCatching { coordinator.pendingTurnStore.markRecordingEnded() }
            coordinator.captureState = CaptureState.QUEUED
        }
        val capture = coordinator.capture
        // stop is also called unconditionally, and cancelling the capture scope ends any read loop
        // still running in it.
        capture.stop()
        capture.scope.cancel()
        // Only an idle coordinator has its preview handed to setPreviewOwnedLocally; a queued turn
        // is left as it is.
        if (coordinator.captureState == CaptureState.IDLE) {
            coordinator.setPreviewOwnedLocally(hidden = true)
        }
        // Closes the speech session's socket with code 1000 and reason coordinator_stop.
        coordinator.messageCodec.close(1000, "coordinator_stop")
        val networkMonitor = coordinator.networkMonitor
        // unregisterNetworkCallback throws when the callback is not registered. runCatching
        // absorbs that, and the state is refreshed afterward.
        if (networkMonitor.registered) {
            networkMonitor.registered = false
            runCatching {
                networkMonitor.connectivityManager.unregisterNetworkCallback(networkMonitor.networkCallback)
            }
            networkMonitor.state.value = networkMonitor.currentState()
        }
        // The coordinator's scope is cancelled before the service's own.
        coordinator.scope.cancel()
        serviceScope.cancel()
        super.onDestroy()
    }

    fun render(state: ImeUiState) {
        // States can arrive from the collector before onCreateInputView runs. statusChipView is
        // set alongside every other view, so its state stands for all of them.
        if (!::statusChipView.isInitialized) {
            return
        }
        // One label per phase. IDLE picks between two strings by login state.
        statusChipView.text = when (state.phase) {
            PreviewState.IDLE -> if (state.isLoggedIn) localizedString(2131755303) else localizedString(2131755307)
            PreviewState.OFFLINE -> localizedString(2131755308)
            PreviewState.CONNECTING -> localizedString(2131755301)
            PreviewState.READY -> localizedString(2131755311)
            PreviewState.RECORDING -> localizedString(2131755312)
            PreviewState.PROCESSING -> localizedString(2131755310)
            PreviewState.PREVIEW_READY -> localizedString(2131755309)
            PreviewState.COMMITTING -> localizedString(2131755300)
            PreviewState.ERROR -> localizedString(2131755302)
        }
        // Three chip styles: CONNECTING has its own, the five active phases share one, and IDLE,
        // OFFLINE and ERROR fall into the last.
        when (state.phase) {
            PreviewState.CONNECTING -> {
                statusChipView.setBackgroundResource(2131165312)
                statusChipView.setTextColor(ContextCompat.getColor(this, 2131034875))
            }
            PreviewState.READY,
            PreviewState.RECORDING,
            PreviewState.PROCESSING,
            PreviewState.PREVIEW_READY,
            PreviewState.COMMITTING -> {
                statusChipView.setBackgroundResource(2131165311)
                statusChipView.setTextColor(ContextCompat.getColor(this, 2131034870))
            }
            else -> {
                statusChipView.setBackgroundResource(2131165310)
                statusChipView.setTextColor(ContextCompat.getColor(this, 2131034213))
            }
        }

        // The chip's text does not change. Network quality is shown through the colour and the
        // spoken description.
        networkChipView.text = "network_wifi"
        networkChipView.contentDescription = when (state.networkQuality) {
            NetworkQuality.OFFLINE -> localizedString(2131755255)
            // POOR and GOOD use the network label when it is present and fall back to a fixed
            // string when it is blank.
            NetworkQuality.POOR -> state.networkLabel.ifBlank { localizedString(2131755256) }
            NetworkQuality.GOOD -> state.networkLabel.ifBlank { localizedString(2131755257) }
        }
        networkChipView.setTextColor(
            ContextCompat.getColor(
                this,
                when (state.networkQuality) {
                    NetworkQuality.OFFLINE -> 2131034869
                    NetworkQuality.POOR -> 2131034870
                    NetworkQuality.GOOD -> 2131034211
                }
            )
        )

        // The button shows the catalog item's English name. A blank code shows the name of the
        // catalog's output default, or Auto. A code the catalog does not know, such as xx, is
        // shown as xx.
        val currentOutputLanguage = state.outputLanguageCode
        val resolved = languageCatalogRepository.findItem(currentOutputLanguage)
        languageButton.text = if (resolved != null) {
            resolved.displayNameEn
        } else if (currentOutputLanguage.isBlank()) {
            languageCatalogRepository.findItem(
                languageCatalogRepository.loadCatalog().outputDefault
            )?.displayNameEn ?: "Auto"
        } else {
            currentOutputLanguage
        }
        languageButton.contentDescription = localizedString(2131755106)

        // Live transcription is shown while capturing or uploading, otherwise a visible preview,
        // otherwise nothing. Empty or blank text falls back to the placeholder at 45% opacity.
        val activeText = when {
            state.recordingState == CaptureState.CAPTURING || state.recordingState == CaptureState.UPLOADING ->
                state.liveTranscriptionText
            state.hasVisiblePreview -> state.previewText
            else -> ""
        }
        previewTextView.text = activeText.ifBlank { previewPlaceholder(state) }
        previewTextView.alpha = if (activeText.isBlank()) 0.45f else 1f

        // canStartCapture drives both whether the mic is enabled and how it looks, so the two
        // cannot disagree.
        micButton.isEnabled = state.canStartCapture
        micLabelView.text = when (state.recordingState) {
            CaptureState.CAPTURING -> localizedString(2131755142)
            CaptureState.UPLOADING -> localizedString(2131755141)
            else -> localizedString(2131755049)
        }
        // The checks are ordered. Logged out, no mic permission or offline shows the off icon even
        // during capture or upload.
        micIconView.text =
            if (!state.isLoggedIn || !state.hasMicPermission || state.networkQuality == NetworkQuality.OFFLINE) {
                "mic_off"
            } else if (state.recordingState == CaptureState.CAPTURING) {
                "mic"
            } else if (state.recordingState == CaptureState.UPLOADING) {
                "schedule"
            } else {
                "keyboard_voice"
            }
        micButton.contentDescription = micLabelView.text
        micButton.setBackgroundResource(
            if (state.canStartCapture) 2131165317 else 2131165318
        )
        micButton.alpha = if (state.canStartCapture) 1f else 0.72f
        // Once capture is not running, the pressed look is cleared and the pointer is forgotten,
        // so a later up event no longer calls stopMicPress.
        if (state.recordingState != CaptureState.CAPTURING) {
            micButton.isPressed = false
            micButton.jumpDrawablesToCurrentState()
            micButton.refreshDrawableState()
            micActivePointerId = MotionEvent.INVALID_POINTER_ID
        }

        // Clear is offered for a preview, an active turn or text in the field. The last check asks
        // the input connection, which is why selection updates trigger a redraw.
        val canClear = state.hasVisiblePreview || state.hasActiveTurn || currentInputHasText()
        clearButton.isEnabled = canClear
        clearButton.contentDescription = localizedString(2131755040)
        clearButton.alpha = if (canClear) 1f else 0.42f
        clearIconView.alpha = clearButton.alpha

        // Commit is only possible with a visible preview, matching the early return in
        // commitPreview.
        commitButton.isEnabled = state.hasVisiblePreview
        commitButton.contentDescription = localizedString(2131755043)
        commitButton.alpha = if (state.hasVisiblePreview) 1f else 0.4f
        commitIconView.alpha = commitButton.alpha

        // Backspace depends only on an input connection existing. Disabling it also stops a repeat
        // that is running.
        backspaceButton.isEnabled = currentInputConnection != null
        backspaceButton.contentDescription = localizedString(2131755035)
        backspaceButton.alpha = if (backspaceButton.isEnabled) 1f else 0.42f
        backspaceIconView.alpha = backspaceButton.alpha
        if (!backspaceButton.isEnabled) {
            stopBackspaceRepeat("disabled")
        }

        // Switching keyboards and opening settings are always available, whatever the phase.
        switchImeButton.isEnabled = true
        switchImeButton.contentDescription = localizedString(2131755061)
        switchImeIconView.alpha = 1f
        settingsButton.isEnabled = true
        settingsButton.contentDescription = localizedString(2131755060)
        settingsIconView.alpha = 1f
    }

    private fun handleMicTouch(rootView: View, event: MotionEvent): Boolean {
        when {
            // Press: the pointer is recorded and the parent is told not to intercept, so scrolling
            // parents cannot take the gesture while the mic is held.
            event.actionMasked == MotionEvent.ACTION_DOWN -> {
                micActivePointerId = event.getPointerId(event.actionIndex)
                rootView.parent?.requestDisallowInterceptTouchEvent(true)
                telemetry.track("client.mic_press_down")
                // A new turn starts only when the coordinator is not capturing and the recorder is
                // not active. Otherwise the press is logged as a noop.
                if (coordinator.captureState != CaptureState.CAPTURING && !coordinator.capture.active.get()) {
                    val pendingTurnStore = coordinator.pendingTurnStore
                    // The metadata file is checked under the same lock that guards writing it
                    // below, so a half-written turn is never read.
                    val pendingTurnExists = synchronized(PendingTurnStore.LOCK) {
                        pendingTurnStore.metadataFile.exists()
                    }
                    if (pendingTurnExists) {
                        // A stored turn is resumed before a new one is set up.
                        coordinator.resumePendingTurn()
                    }
                    // Read before any reset below. A stale preview rules out reusing the server
                    // turn through a cancel.
                    val stalePreview = coordinator.hasStalePreview()
                    val session = coordinator.session
                    // Order of checks: mic permission, then session, then canCapture, then
                    // network.
                    if (ContextCompat.checkSelfPermission(coordinator.context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        if (session == null) {
                            coordinator.phase = PreviewState.IDLE
                            coordinator.helperText = "请先在设置页登录"
                            coordinator.notifyState()
                        } else if (coordinator.canCapture()) {
                            // Offline: no capture. A visible preview keeps PREVIEW_READY and the
                            // message says it can only be committed or cleared.
                            if (coordinator.networkStatus.quality == NetworkQuality.OFFLINE) {
                                coordinator.phase =
                                    if (coordinator.hasVisiblePreview()) PreviewState.PREVIEW_READY else PreviewState.OFFLINE
                                coordinator.helperText = if (coordinator.hasVisiblePreview()) {
                                    "离线时只能上屏或清空现有预览。"
                                } else {
                                    "无网不可用"
                                }
                                coordinator.notifyState()
                            } else if (coordinator.captureState != CaptureState.CAPTURING &&
                                coordinator.phase != PreviewState.COMMITTING
                            ) {
                                // The previous result is cleared in one of three ways. A stale
                                // preview resets the session, keeping the connection only when the
                                // socket is ready and nothing can be cancelled. A visible preview
                                // is only hidden. Otherwise the transcripts and error are cleared.
                                if (coordinator.hasStalePreview()) {
                                    coordinator.resetSession(
                                        connected = coordinator.isSocketReady() && !coordinator.hasCancelableTurn()
                                    )
                                    coordinator.telemetry.track(
                                        "client.preview_discarded_for_new_capture",
                                        deviceId = coordinator.deviceId,
                                        sessionId = coordinator.currentSessionId,
                                        turnId = coordinator.sessionTraceId
                                    )
                                } else if (coordinator.hasVisiblePreview()) {
                                    coordinator.previewHidden = true
                                    coordinator.liveTranscription = ""
                                    coordinator.lastTranscription = ""
                                    coordinator.lastError = null
                                    coordinator.telemetry.track(
                                        "client.preview_hidden_for_new_capture",
                                        deviceId = coordinator.deviceId,
                                        sessionId = coordinator.currentSessionId,
                                        turnId = coordinator.sessionTraceId
                                    )
                                } else {
                                    coordinator.liveTranscription = ""
                                    coordinator.lastTranscription = ""
                                    coordinator.lastError = null
                                }
                                // The cancelable id and the capture state are read before the turn
                                // is discarded, since discarding changes them.
                                val cancelTurnId = coordinator.cancelableTurnId()
                                val previousCaptureState = coordinator.captureState
                                // A previous turn counts as still running when it is queued,
                                // uploading or still expected by id.
                                if (previousCaptureState == CaptureState.QUEUED ||
                                    previousCaptureState == CaptureState.UPLOADING ||
                                    coordinator.expectedTurnId != null
                                ) {
                                    // Every condition must hold before the cancel request goes
                                    // out. requestTurnCancel comes last in the chain, so it is
                                    // only called when all the others are true. If it returns
                                    // false, the plain discard runs instead.
                                    if (!stalePreview && !cancelTurnId.isNullOrBlank() &&
                                        coordinator.turnCancelSupported && coordinator.socketConnected &&
                                        coordinator.cancellingTurnId == null && !coordinator.turnFinalized &&
                                        coordinator.messageCodec.requestTurnCancel(cancelTurnId, "new_capture")
                                    ) {
                                        // The id being cancelled is recorded, and any earlier
                                        // cancel wait is replaced by one for this id.
                                        coordinator.cancellingTurnId = cancelTurnId
                                        coordinator.cancelJob?.cancel()
                                        coordinator.cancelJob = coordinator.scope.launch {
                                            coordinator.awaitTurnCancelled(cancelTurnId)
                                        }
                                        coordinator.telemetry.track(
                                            "client.turn_cancel_requested",
                                            deviceId = coordinator.deviceId,
                                            sessionId = coordinator.currentSessionId,
                                            turnId = coordinator.sessionTraceId,
                                            payload = mapOf("turn_id" to cancelTurnId) +
                                                coordinator.turnFields(coordinator.currentAudioTurn)
                                        )
                                        // Both discard calls drop the local turn. They differ in
                                        // their reason and in the last flag.
                                        coordinator.discardActiveTurn("new_capture_cancel_reuse", false, false)
                                    } else {
                                        coordinator.discardActiveTurn("new_capture", false, true)
                                    }
                                }
                                coordinator.cancelPendingTimers()
                                // A new id is turn_ followed by the 32 hex digits of a random UUID
                                // with its dashes removed.
                                val turnId = "turn_" + UUID.randomUUID().toString().replace("-", "")
                                // Without a ready socket the turn is recorded locally and sent once connected.
                                val localOnly = !(coordinator.socketConnected && coordinator.cancellingTurnId == null)
                                // With a usable socket, startAudio announces the turn first. If
                                // that fails, an error is shown and nothing is recorded.
                                if (!localOnly && !coordinator.messageCodec.startAudio(coordinator.deviceId, turnId)) {
                                    coordinator.showError("无法开始录音，请重试。", null)
                                } else {
                                    // The ready deadline is set only for local turns: a turn
                                    // started at time t with no socket must see the socket ready
                                    // by t + 10000 ms. upstreamStarted records whether startAudio
                                    // was sent.
                                    val audioTurn = BufferedAudioTurn(
                                        turnId = turnId,
                                        inputLanguageCode = coordinator.currentInputLanguage,
                                        outputLanguageCode = coordinator.currentOutputLanguage,
                                        upstreamStarted = !localOnly,
                                        readyDeadlineAtMillis = if (!localOnly) null else System.currentTimeMillis() + 10000L
                                    )
                                    coordinator.currentAudioTurn = audioTurn
                                    // Per-turn flags start cleared, so nothing from the previous
                                    // turn's upload carries over.
                                    coordinator.captureState = CaptureState.CAPTURING
                                    coordinator.captureStopRequested = false
                                    coordinator.uploadStarted = false
                                    coordinator.audioEndSent = false
                                    coordinator.firstChunkSent = false
                                    val startedAtMs = audioTurn.startedAtMillis
                                    val networkQuality = coordinator.networkStatus.quality
                                    val inputLanguageCode = coordinator.currentInputLanguage
                                    val outputLanguageCode = coordinator.currentOutputLanguage
                                    // POOR networks mark the turn for buffered HTTP upload and
                                    // every other quality for live streaming. The mode is stored
                                    // in the turn metadata.
                                    val uploadMode =
                                        if (networkQuality == NetworkQuality.POOR) "buffered_http" else "live_stream"
                                    // Under the store lock the directory is created and the audio
                                    // file truncated to empty, since append is false and nothing
                                    // is written. Then the metadata is written with the turn id,
                                    // start and write times, a 16000 Hz rate, the network quality,
                                    // languages and upload mode.
                                    synchronized(PendingTurnStore.LOCK) {
                                        pendingTurnStore.directory.mkdirs()
                                        FileOutputStream(pendingTurnStore.audioFile, false).use { }
                                        pendingTurnStore.writeMetadata(
                                            PendingTurnMetadata(
                                                turnId,
                                                startedAtMs,
                                                System.currentTimeMillis(),
                                                16000,
                                                networkQuality.name,
                                                inputLanguageCode,
                                                outputLanguageCode,
                                                false,
                                                null,
                                                uploadMode
                                            )
                                        )
                                    }
                                    coordinator.telemetry.track(
                                        "client.pending_turn_written",
                                        deviceId = coordinator.deviceId,
                                        sessionId = coordinator.currentSessionId,
                                        turnId = coordinator.sessionTraceId,
                                        payload = mapOf("turn_id" to turnId, "source" to "begin_turn")
                                    )
                                    // The turn is attached before recording starts, so the first
                                    // chunk already has a turn to go into.
                                    coordinator.attachTurn(coordinator.currentAudioTurn)
                                    val capture = coordinator.capture
                                    // Each buffer the read loop produces goes to the coordinator.
                                    val onAudioChunk = { chunk: ByteArray -> coordinator.onAudioChunk(chunk) }
                                    // Any throw inside, including a failed check or require,
                                    // becomes a failure result instead of escaping the touch
                                    // handler.
                                    val startResult = runCatching {
                                        // compareAndSet claims the recorder. If another start
                                        // already holds it, this fails with an
                                        // IllegalStateException carrying this message.
                                        check(capture.active.compareAndSet(false, true)) {
                                            "Recorder is already active."
                                        }
                                        // getMinBufferSize returns a negative error code when the
                                        // format is unsupported, which the require below rejects.
                                        val minBufferSize = AudioRecord.getMinBufferSize(
                                            16000,
                                            AudioFormat.CHANNEL_IN_MONO,
                                            AudioFormat.ENCODING_PCM_16BIT
                                        )
                                        require(minBufferSize > 0) { "AudioRecord buffer init failed." }
                                        // The buffer is at least 12800 bytes, which at 16000
                                        // samples per second, two bytes each, mono, is 0.4 s of
                                        // audio.
                                        val record = AudioRecord.Builder()
                                            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                                            .setAudioFormat(
                                                AudioFormat.Builder()
                                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                                    .setSampleRate(16000)
                                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                                    .build()
                                            )
                                            .setBufferSizeInBytes(max(minBufferSize, 12800))
                                            .build()
                                        // Held before the check, so that stop releases a record that
                                        // failed too.
                                        capture.audioRecord = record
                                        require(record.state == AudioRecord.STATE_INITIALIZED) {
                                            "AudioRecord is not initialized."
                                        }
                                        // Reading runs in the capture's own scope, and onDestroy
                                        // cancels that scope.
                                        record.startRecording()
                                        capture.captureJob = capture.scope.launch {
                                            capture.readLoop(record, onAudioChunk)
                                        }
                                    }
                                    // On failure the error is logged and capture.stop() runs,
                                    // which the note above relies on to release a record that was
                                    // already built.
                                    startResult.exceptionOrNull()?.let { error ->
                                        capture.telemetry.trackError("client.record_start_failed", error)
                                        capture.stop()
                                    }
                                    if (startResult.isFailure) {
                                        // Failed start: the turn is cleared and, when startAudio
                                        // had already been sent, aborted on the server, and the
                                        // exception's message becomes the error shown.
                                        coordinator.setPreviewOwnedLocally(hidden = true)
                                        // No capture began: the mic is free again and the turn's
                                        // pending files go.
                                        coordinator.updateCaptureState(CaptureState.IDLE)
                                        coordinator.clearBufferedTurn()
                                        if (!localOnly) {
                                            coordinator.messageCodec.abortTurn(turnId)
                                        }
                                        coordinator.phase = PreviewState.ERROR
                                        val message = startResult.exceptionOrNull()?.message ?: "无法启动录音"
                                        coordinator.helperText = message
                                        coordinator.lastError = message
                                        coordinator.notifyState()
                                    } else {
                                        // Successful start: the new turn becomes the expected one,
                                        // the mic state becomes CAPTURING and the phase RECORDING.
                                        coordinator.expectedTurnId = turnId
                                        coordinator.liveTranscription = ""
                                        coordinator.lastTranscription = ""
                                        coordinator.lastError = null
                                        coordinator.updateCaptureState(CaptureState.CAPTURING)
                                        coordinator.phase = PreviewState.RECORDING
                                        // The helper text says which case applies: switching while
                                        // a cancel is still pending, recording locally while
                                        // connecting, or streaming live.
                                        coordinator.helperText = if (localOnly) {
                                            if (coordinator.cancellingTurnId != null) {
                                                "正在切换到新一轮语音，稍后自动发送。"
                                            } else {
                                                "正在本地录音并建立连接，松开后会自动发送。"
                                            }
                                        } else {
                                            "松开后发送"
                                        }
                                        coordinator.notifyState()
                                        // ready_timeout_ms matches the 10000 ms deadline set on
                                        // local turns.
                                        val extraFields: Map<String, Any?> = if (localOnly) {
                                            mapOf("ready_timeout_ms" to 10000L)
                                        } else {
                                            emptyMap()
                                        }
                                        coordinator.telemetry.track(
                                            if (localOnly) "client.capture_started_local" else "client.record_start",
                                            deviceId = coordinator.deviceId,
                                            sessionId = coordinator.currentSessionId,
                                            turnId = coordinator.sessionTraceId,
                                            payload = coordinator.turnFields(coordinator.currentAudioTurn) + extraFields
                                        )
                                        // A local turn waits for the socket in the coordinator's
                                        // scope, so the press returns at once.
                                        if (localOnly) {
                                            coordinator.scope.launch {
                                                coordinator.awaitSocketReady()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Missing mic permission: the same message is set as helper text and as
                        // the error.
                        coordinator.phase = PreviewState.ERROR
                        coordinator.helperText = "请先在设置页授予麦克风权限。"
                        coordinator.lastError = "请先在设置页授予麦克风权限。"
                        coordinator.notifyState()
                    }
                } else {
                    telemetry.trackNoop("client.mic_press_ignored_while_active")
                }
            }

            // Up and cancel stop the turn only when a press was recorded. Any pointer id other
            // than INVALID counts, and the id is reset either way.
            event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL -> {
                if (micActivePointerId != MotionEvent.INVALID_POINTER_ID) {
                    telemetry.track(
                        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
                            "client.mic_press_cancel"
                        } else {
                            "client.mic_press_up"
                        }
                    )
                    coordinator.stopMicPress()
                }
                micActivePointerId = MotionEvent.INVALID_POINTER_ID
            }

            // A touch reported outside the button also ends the press.
            event.actionMasked == MotionEvent.ACTION_OUTSIDE -> {
                if (micActivePointerId != MotionEvent.INVALID_POINTER_ID) {
                    telemetry.track("client.mic_press_outside")
                    coordinator.stopMicPress()
                }
                micActivePointerId = MotionEvent.INVALID_POINTER_ID
            }
        }
        // Every event is consumed, so the mic button receives the whole gesture.
        return true
    }

    /**
     * Clearing works in tiers, and the first that applies wins: a visible preview, then an active
     * turn, then the text in the field.
     */
    private fun handleClearAction() {
        val state = coordinator.uiStateFlow.value
        if (state.hasVisiblePreview) {
            // The preview is dropped and the session reset, keeping the connection state as it is.
            // The phase becomes READY when connected.
            coordinator.resetSession(connected = coordinator.socketConnected)
            coordinator.lastError = null
            coordinator.expectedTurnId = null
            coordinator.phase = if (coordinator.socketConnected) PreviewState.READY else coordinator.computeSocketState()
            coordinator.helperText = "预览已清空"
            coordinator.notifyState()
            coordinator.logState("clear_preview")
            return
        }
        // With an active turn that cannot be cancelled, nothing changes and the field is left
        // alone.
        if (state.hasActiveTurn) {
            if (coordinator.hasCancelableTurn()) {
                val cancelTurnId = coordinator.cancelableTurnId()
                val hasPreview = coordinator.hasVisiblePreview()
                // Here a cancel is sent to the server only while a preview is visible and all the
                // socket and turn conditions hold.
                val cancelReused = hasPreview && !cancelTurnId.isNullOrBlank() &&
                    coordinator.turnCancelSupported && coordinator.socketConnected &&
                    coordinator.cancellingTurnId == null && !coordinator.turnFinalized &&
                    coordinator.messageCodec.requestTurnCancel(cancelTurnId, "clear_action")
                if (cancelReused && cancelTurnId != null) {
                    coordinator.cancellingTurnId = cancelTurnId
                    coordinator.cancelJob?.cancel()
                    coordinator.cancelJob = coordinator.scope.launch {
                        coordinator.awaitTurnCancelled(cancelTurnId)
                    }
                    coordinator.telemetry.track(
                        "client.turn_cancel_requested",
                        deviceId = coordinator.deviceId,
                        sessionId = coordinator.currentSessionId,
                        turnId = coordinator.sessionTraceId,
                        payload = mapOf("turn_id" to cancelTurnId, "source" to "clear_action") +
                            coordinator.turnFields(coordinator.currentAudioTurn)
                    )
                }
                // The last flag is the inverse of cancelReused: true for a plain discard, false
                // when the cancel was sent.
                coordinator.discardActiveTurn(
                    if (cancelReused) "clear_action_cancel_reuse" else "clear_action",
                    false,
                    !cancelReused
                )
                coordinator.trackEvent("client.preview_discarded_after_turn_cancel")
                // Phase after cancelling, by priority: a preview that remains, logged out,
                // offline, connected, then the computed socket state.
                coordinator.phase = when {
                    coordinator.hasVisiblePreview() -> PreviewState.PREVIEW_READY
                    coordinator.session == null -> PreviewState.IDLE
                    coordinator.networkStatus.quality == NetworkQuality.OFFLINE -> PreviewState.OFFLINE
                    coordinator.socketConnected -> PreviewState.READY
                    else -> coordinator.computeSocketState()
                }
                coordinator.helperText = if (coordinator.hasVisiblePreview()) {
                    "当前预览仍可上屏或清空。"
                } else {
                    "当前语音已取消。"
                }
                coordinator.lastError = null
                coordinator.notifyState()
                coordinator.logState("cancel_turn")
            }
            return
        }
        // Only when there is no preview and no active turn is the field itself cleared. The redraw
        // updates the clear button afterward.
        if (clearCurrentInputField()) {
            telemetry.track("client.clear_input_connection")
            render(coordinator.uiStateFlow.value)
        } else {
            telemetry.trackNoop("client.clear_input_connection_noop")
        }
    }

    private fun clearCurrentInputField(): Boolean {
        // Returns false when there is no input connection, so the caller logs a noop.
        val connection = currentInputConnection ?: return false
        // First attempt: the extracted text, held in selected, is selected from 0 to its length
        // and replaced with an empty commit inside one batch edit. Success needs both calls to
        // return true.
        val selected = connection.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString().orEmpty()
        if (selected.isNotEmpty()) {
            connection.beginBatchEdit()
            val selectionChanged = connection.setSelection(0, selected.length)
            val committed = connection.commitText("", 1)
            connection.endBatchEdit()
            if (selectionChanged && committed) {
                return true
            }
        }

        // Fallback: up to CLEAR_TEXT_LOOKAROUND_CHARS on each side of the cursor are read and then
        // deleted in one call.
        val before = connection.getTextBeforeCursor(CLEAR_TEXT_LOOKAROUND_CHARS, 0)?.toString().orEmpty()
        val after = connection.getTextAfterCursor(CLEAR_TEXT_LOOKAROUND_CHARS, 0)?.toString().orEmpty()
        // Nothing on either side means there is nothing to clear, so it returns false without
        // editing.
        if (before.isEmpty() && after.isEmpty()) {
            return false
        }
        return connection.deleteSurroundingText(before.length, after.length)
    }

    private fun currentInputHasText(): Boolean {
        val connection = currentInputConnection ?: return false
        // Any extracted text, or one character on either side of the cursor, counts as the field
        // having text.
        val selected = connection.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString().orEmpty()
        if (selected.isNotEmpty()) {
            return true
        }
        return connection.getTextBeforeCursor(1, 0)?.toString().orEmpty().isNotEmpty() ||
            connection.getTextAfterCursor(1, 0)?.toString().orEmpty().isNotEmpty()
    }

    fun deleteBeforeCursorOnce(): Boolean {
        val connection = currentInputConnection ?: return false
        val extracted = connection.getExtractedText(ExtractedTextRequest(), 0)
        // A missing extract gives -1 for both ends, which leads to the single-character branch.
        val selectionStart = extracted?.selectionStart ?: -1
        val selectionEnd = extracted?.selectionEnd ?: -1
        // A non-empty selection, for example 3 to 7, is removed whole by an empty commit. With no
        // selection and the cursor at 5, only the character at 4 goes.
        val deleted = if (selectionStart >= 0 && selectionEnd >= 0 && selectionStart != selectionEnd) {
            connection.commitText("", 1)
        } else {
            connection.deleteSurroundingText(1, 0)
        }
        // Redraws only after a successful delete, since the clear button depends on the field
        // having text.
        if (deleted) {
            render(coordinator.uiStateFlow.value)
        }
        return deleted
    }

    private fun startBackspaceRepeat() {
        // Does nothing before the view exists or while a repeat is already running.
        if (!::backspaceButton.isInitialized) return
        if (backspaceRepeatActive) return
        backspaceRepeatActive = true
        telemetry.track("client.backspace_repeat_start")
        // Old callbacks are removed before posting, so at most one runnable is queued. The first
        // repeat comes after 350 ms.
        backspaceButton.removeCallbacks(backspaceRepeatRunnable)
        backspaceButton.postDelayed(backspaceRepeatRunnable, BACKSPACE_REPEAT_INITIAL_DELAY_MS)
    }

    /**
     * Safe to call at any time. Before inflation it only resets the flag, and when no repeat is
     * running it removes callbacks without logging.
     */
    fun stopBackspaceRepeat(reason: String) {
        if (!::backspaceButton.isInitialized) {
            backspaceRepeatActive = false
            return
        }
        if (!backspaceRepeatActive) {
            backspaceButton.removeCallbacks(backspaceRepeatRunnable)
            return
        }
        // The flag is cleared before the callbacks are removed, and telemetry is logged only when
        // a repeat really stops.
        backspaceRepeatActive = false
        backspaceButton.removeCallbacks(backspaceRepeatRunnable)
        telemetry.track("client.backspace_repeat_stop", payload = mapOf("reason" to reason))
    }

    private fun commitPreview() {
        val connection = currentInputConnection
        // Only a visible preview can be committed. Blank text returns without changing any state.
        val previewText = if (coordinator.hasVisiblePreview()) coordinator.previewText else ""
        if (previewText.isBlank()) {
            return
        }
        // No input connection: the preview stays and an error explains there is no field to write
        // to.
        if (connection == null) {
            coordinator.phase = PreviewState.ERROR
            coordinator.helperText = "当前没有可写入的输入框。"
            coordinator.lastError = "当前没有可写入的输入框。"
            coordinator.notifyState()
            return
        }
        // COMMITTING is published before the text is written, so the screen shows the commit while
        // it happens.
        coordinator.phase = PreviewState.COMMITTING
        coordinator.helperText = "正在上屏"
        coordinator.notifyState()
        val success = connection.commitText(previewText, 1)
        // A failed commit returns before the reset below, so the preview stays and can be
        // committed again.
        if (!success) {
            coordinator.phase = PreviewState.ERROR
            coordinator.helperText = "上屏失败，请重试。"
            coordinator.lastError = "上屏失败，请重试。"
            coordinator.notifyState()
            return
        }
        coordinator.telemetry.track(
            "client.commit_success",
            deviceId = coordinator.deviceId,
            sessionId = coordinator.currentSessionId,
            turnId = coordinator.sessionTraceId,
            payload = mapOf("text_len" to previewText.length)
        )
        // After a commit the session is reset, keeping the connection as it is, the expected turn
        // and error are cleared, and the preview is handed over hidden.
        coordinator.resetSession(connected = coordinator.socketConnected)
        coordinator.expectedTurnId = null
        coordinator.lastError = null
        coordinator.setPreviewOwnedLocally(hidden = true)
        coordinator.phase = if (coordinator.socketConnected) PreviewState.READY else coordinator.computeSocketState()
        coordinator.helperText = "已上屏"
        coordinator.notifyState()
        coordinator.logState("commit_preview")
    }

    private fun showLanguageSelectionPopup() {
        // Does nothing until the input view exists, since it anchors and sizes the popup.
        if (!this::inputRootView.isInitialized) {
            return
        }
        languagePopupWindow?.dismiss()

        // Views are inflated in a themed context, which the Material dropdown fields need inside a
        // service.
        val popupContext = ContextThemeWrapper(this, 2131821180)
        val popupView = View.inflate(popupContext, 2131492910, null)
        val inputLanguageView = popupView.findViewById<MaterialAutoCompleteTextView>(R.id.input_language_view)
        val outputLanguageView = popupView.findViewById<MaterialAutoCompleteTextView>(R.id.output_language_view)
        val closeButton = popupView.findViewById<Button>(R.id.close_language_popup_button)
        val confirmButton = popupView.findViewById<Button>(R.id.confirm_language_popup_button)

        val inputOptions = languageCatalogRepository.inputLanguages()
        val outputOptions = languageCatalogRepository.outputLanguages()
        // Both selections start from the current languages passed through the resolver, so the
        // fields show resolved names.
        val inputDefault = coordinator.currentInputLanguage
        val outputDefault = coordinator.currentOutputLanguage
        var selectedInput = languageCatalogRepository.resolveInput(inputDefault)
        var selectedOutput = languageCatalogRepository.resolveOutput(outputDefault)

        val inputLabels = inputOptions.map { LanguageResolver.displayName(it) }
        val outputLabels = outputOptions.map { LanguageResolver.displayName(it) }

        inputLanguageView.setAdapter(ArrayAdapter(popupContext, android.R.layout.simple_list_item_1, inputLabels))
        outputLanguageView.setAdapter(ArrayAdapter(popupContext, android.R.layout.simple_list_item_1, outputLabels))
        inputLanguageView.setText(languageCatalogRepository.resolveDisplayName(selectedInput), false)
        outputLanguageView.setText(languageCatalogRepository.resolveDisplayName(selectedOutput), false)
        inputLanguageView.setOnClickListener { inputLanguageView.showDropDown() }
        outputLanguageView.setOnClickListener { outputLanguageView.showDropDown() }
        // A position outside the options keeps the current selection rather than throwing.
        inputLanguageView.setOnItemClickListener { _, _, position, _ ->
            selectedInput = inputOptions.getOrNull(position)?.code ?: selectedInput
        }
        outputLanguageView.setOnItemClickListener { _, _, position, _ ->
            selectedOutput = outputOptions.getOrNull(position)?.code ?: selectedOutput
        }

        closeButton.setOnClickListener {
            languagePopupWindow?.dismiss()
        }
        confirmButton.setOnClickListener {
            // Typed text that matches an option wins over the dropdown pick. Blank or unmatched
            // text keeps the picked code.
            selectedInput = resolveTypedLanguageCode(inputLanguageView, inputOptions, selectedInput)
            selectedOutput = resolveTypedLanguageCode(outputLanguageView, outputOptions, selectedOutput)
            val newInput = coordinator.languageResolver.resolveInput(selectedInput)
            val newOutput = coordinator.languageResolver.resolveOutput(selectedOutput)
            // Nothing is saved or sent unless one of the two languages actually changed.
            if (coordinator.currentInputLanguage != newInput || coordinator.currentOutputLanguage != newOutput) {
                coordinator.currentInputLanguage = newInput
                coordinator.currentOutputLanguage = newOutput
                val prefs = coordinator.preferencesStore.prefs
                prefs.edit().putString("input_language", newInput).apply()
                prefs.edit().putString("output_language", newOutput).apply()
                coordinator.telemetry.track(
                    "client.language_preferences_changed",
                    deviceId = coordinator.deviceId,
                    sessionId = coordinator.currentSessionId,
                    turnId = coordinator.sessionTraceId,
                    payload = mapOf(
                        "input_language" to newInput,
                        "output_language" to newOutput
                    )
                )
                // A connected session is told about the new languages at once. Otherwise they take
                // effect when a session is next prepared.
                if (coordinator.socketConnected) {
                    coordinator.messageCodec.prepareSession(
                        reason = "language_changed",
                        inputLanguage = newInput,
                        outputLanguage = newOutput
                    )
                }
                coordinator.notifyState()
            }
            languagePopupWindow?.dismiss()
        }
        // Size comes from the input view, or the screen when the view is not laid out. The width
        // is 90% of the anchor, capped at 360 dp. For example, 1080 px at density 3 gives min(972,
        // 1080) = 972 px.
        val anchorWidthPx = inputRootView.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val anchorHeightPx = inputRootView.height.takeIf { it > 0 } ?: WindowManager.LayoutParams.WRAP_CONTENT
        val popupWidthPx = min(
            (anchorWidthPx * 0.9f).toInt(),
            dp(360)
        )
        // A known height moves the popup up by 8% of it: 900 px gives -72 px above centre. When
        // the height is unknown, the WRAP_CONTENT marker gives no offset.
        val verticalOffsetPx = if (anchorHeightPx > 0 && anchorHeightPx != WindowManager.LayoutParams.WRAP_CONTENT) {
            -(anchorHeightPx * 0.08f).toInt()
        } else {
            0
        }
        telemetry.track(
            "client.ime_language_popup_opened",
            payload = mapOf(
                "ime_width_px" to anchorWidthPx,
                "ime_height_px" to anchorHeightPx,
                "popup_width_px" to popupWidthPx,
                "popup_vertical_offset_px" to verticalOffsetPx
            )
        )
        // The fourth argument makes the popup focusable. Outside touches dismiss it, and
        // INPUT_METHOD_NOT_NEEDED keeps the popup from asking for a keyboard from inside the
        // keyboard.
        val popupWindow = PopupWindow(popupView, popupWidthPx, WindowManager.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
            elevation = dp(12).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }
        languagePopupWindow = popupWindow
        // Shown centred over the input view's window, shifted by the offset above.
        popupWindow.showAtLocation(
            inputRootView,
            Gravity.CENTER,
            0,
            verticalOffsetPx
        )
    }

    private fun resolveTypedLanguageCode(
        view: MaterialAutoCompleteTextView,
        options: List<LanguageCatalogItem>,
        fallbackCode: String
    ): String {
        // Surrounding whitespace is removed before matching, and a blank field returns the
        // fallback.
        val typed = view.text?.toString()?.trim()?.toString().orEmpty()
        if (typed.isBlank()) {
            return fallbackCode
        }
        // The first option whose code, English name or display name equals the text, ignoring
        // case, wins. For example, a typed EN would match an item whose code is en.
        return options.firstOrNull { item ->
            item.code.equals(typed, ignoreCase = true) ||
                item.displayNameEn.equals(typed, ignoreCase = true) ||
                LanguageResolver.displayName(item).equals(typed, ignoreCase = true)
        }?.code ?: fallbackCode
    }

    /**
     * Every call reads the app's chosen locale from preferences and builds a context with that
     * locale, so the labels follow the app's language setting and not the system's.
     */
    fun localizedString(resId: Int, vararg args: Any): String {
        val prefs = PreferencesStore(this)
        val locale = Locale.forLanguageTag(prefs.currentLocale().languageTag)
        val config = Configuration(resources.configuration)
        applyAppLocale(config, locale)
        val context = createConfigurationContext(config)
        return context.resources.getString(resId, *args)
    }

    /**
     * The update notice, when present, comes before every state message.
     */
    private fun previewPlaceholder(state: ImeUiState): String {
        imeUpdateNotice?.takeIf { it.isNotBlank() }?.let { return it }
        // The checks are ordered: integrity, mic permission, login and an expired pending turn
        // come before phase messages, and a pending turn changes the connecting message. The
        // offline case uses the same string as the status chip's offline label.
        return when {
            state.isIntegrityBlocked -> localizedString(2131755129)
            !state.hasMicPermission -> localizedString(2131755131)
            !state.isLoggedIn -> localizedString(2131755130)
            state.pendingTurnExpired -> localizedString(2131755132)
            state.phase == PreviewState.OFFLINE -> localizedString(2131755308)
            state.phase == PreviewState.CONNECTING && state.hasPendingTurn -> localizedString(2131755138)
            state.phase == PreviewState.CONNECTING -> localizedString(2131755127)
            state.phase == PreviewState.RECORDING -> localizedString(2131755136)
            state.phase == PreviewState.PROCESSING -> localizedString(2131755134)
            state.phase == PreviewState.ERROR -> localizedString(2131755128)
            else -> localizedString(2131755265)
        }
    }

    private fun maybeRefreshUpdateNotice() {
        // The job runs in the service scope, so onDestroy cancels it if it is still running.
        serviceScope.launch {
            UpdateNoticeJob(this@NkbImeService).run()
        }
    }

    /**
     * Converts dp to pixels, truncating: 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

// The coordinator's members under the names this service uses for them (VoiceInputSession and the
// session handlers name them otherwise), and the same for the socket, network monitor and telemetry.
private var VoiceInputSession.phase by VoiceInputSession::previewState
/**
 * Each delegated alias reads and writes the coordinator's own property through its property
 * reference, so an assignment made in this service changes the coordinator itself.
 */
private var VoiceInputSession.helperText by VoiceInputSession::phaseMessage
private var VoiceInputSession.lastError by VoiceInputSession::errorCode
private var VoiceInputSession.session by VoiceInputSession::authSession
private val VoiceInputSession.currentSessionId by VoiceInputSession::sessionId
private val VoiceInputSession.turnCancelSupported by VoiceInputSession::cancelTurnReuseEnabled
private val VoiceInputSession.messageCodec by VoiceInputSession::speechSession
private var VoiceInputSession.proofChallenge by VoiceInputSession::proofChallengeState
/**
 * notifyState maps to publishState, the call the service makes after changing fields so the new
 * state reaches the collector and render.
 */
private fun VoiceInputSession.notifyState() = publishState()
private fun VoiceInputSession.disconnect(reason: String) = closeSocket(reason)
private fun VoiceInputSession.defaultHelperText() = buildStatusMessage()
private fun VoiceInputSession.turnFields(turn: BufferedAudioTurn?) = buildTelemetryMap(turn)
private fun VoiceInputSession.trackEvent(name: String) = logEvent(name)
private fun VoiceInputSession.logState(reason: String) = logStage(reason)
/**
 * updateCaptureState only assigns the field and publishes nothing, so callers follow it with
 * notifyState.
 */
private fun VoiceInputSession.updateCaptureState(state: CaptureState) { captureState = state }
private var BufferedAudioTurn.captureStopped by BufferedAudioTurn::recordingEnded
private fun SpeechSession.requestTurnCancel(turnId: String, reason: String) = cancelTurn(turnId, reason)
/**
 * abortTurn is cancelTurn called with just the id and no reason, as used after a failed start.
 */
private fun SpeechSession.abortTurn(turnId: String) = cancelTurn(turnId)
private fun SpeechSession.close(code: Int, reason: String) = closeSocket(code, reason)
private var NetworkMonitor.registered by NetworkMonitor::callbackRegistered
/**
 * The monitor's mutable network state. The value writes in onCreate and onDestroy go through this
 * getter.
 */
private val NetworkMonitor.state get() = mutableNetworkState
private fun NetworkMonitor.currentState() = currentNetworkStatus()
/**
 * The session fields default to null and the payload to an empty map, so bare event names can be
 * logged.
 */
private fun Telemetry.track(name: String, deviceId: String? = null, sessionId: String? = null, turnId: String? = null, payload: Map<String, Any?> = emptyMap()) =
    logInfo(name, deviceId, sessionId, turnId, payload)
private fun Telemetry.trackError(event: String, error: Throwable) = logError(event, error)
/**
 * A noop event is logged as an info event carrying only its name.
 */
private fun Telemetry.trackNoop(event: String) = logInfo(event)
