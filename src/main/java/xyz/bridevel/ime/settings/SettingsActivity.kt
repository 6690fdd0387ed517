/*
 * Runs the keyboard's settings screen, or a crash-recovery screen instead, choosing between them
 * in onCreate from the persisted startup record and any pending crash report. On the main path it
 * binds views and refreshes the sign-in, language, integrity and update summaries. Network and
 * update work runs as task objects launched on lifecycleScope with this activity as argument, and
 * those tasks reach back through the public members. The shared fields isBusy, clientConfig,
 * latestUpdateSnapshot, latestAvailableRelease and the cached integrityReport feed
 * applyActionState, which decides which buttons are shown and enabled. Each auth, config or update
 * request is started only after a passing integrity check.
 */
package xyz.bridevel.ime.settings

import app.log.Telemetry
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PictureDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import network.AndroidLatestReleaseResponse
import network.ApiException
import network.CaptchaChallengeResponse
import network.ClientConfigResponse
import network.ClientSecurityHeaders
import network.NkbApiClient
import network.RequestProofHeaders
import network.RequestProofPolicy
import network.DeviceBindingPayload
import com.caverock.androidsvg.SVG
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import app.crash.ClientCrashReport
import app.crash.ClientCrashStartupState
import app.crash.CrashExceptionHandler
import app.crash.CrashReportStore
import app.crash.AppCrashReporter
import app.integrity.AppIntegrityChecker
import app.integrity.IntegrityReport
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import language.LanguageCatalogItem
import language.LanguageResolver
import network.createHttpClient
import network.requestProofPolicyFrom
import app.storage.AppLocale
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PendingTurnStore
import app.storage.PreferencesStore
import app.storage.applyAppLocale
import app.settings.tasks.CaptchaLoadTask
import app.settings.tasks.ClientConfigFetch
import app.settings.tasks.CrashRecoveryAction
import app.settings.tasks.CrashRecoveryRefresh
import app.settings.tasks.DownloadMonitorTask
import app.settings.tasks.DownloadStartTask
import app.settings.tasks.InstallReadyCheck
import app.settings.tasks.LoginTask
import app.settings.tasks.LogoutTask
import app.settings.tasks.RegisterTask
import app.settings.tasks.UpdateCheckTask
import app.settings.tasks.UpdateResultHandler
import app.settings.tasks.UpdateSnapshotRefresh
import app.update.DownloadStatus
import app.update.UpdateManager
import app.update.UpdateStatusSnapshot
import xyz.bridevel.ime.NkbApplication
import xyz.bridevel.ime.R

/**
 * Members left public can be reached by the task objects launched below, each of which is
 * constructed with this activity as its first argument.
 */
class SettingsActivity : AppCompatActivity() {
    lateinit var telemetry: Telemetry
    lateinit var store: AuthSessionStore
    /**
     * Assigned only in ensureOperationalDependencies, as are appIntegrityChecker and
     * updateManager. showCrashRecoveryUi does not call it itself, so on the recovery path these
     * stay unset until something else runs it.
     */
    lateinit var apiClient: NkbApiClient
    lateinit var preferencesStore: PreferencesStore
    /**
     * Signs request proofs and builds device bindings; see createRequestProof and
     * buildDeviceBinding.
     */
    lateinit var deviceIdentityStore: DeviceBinder
    private lateinit var languageCatalogRepository: LanguageResolver
    lateinit var crashReporter: AppCrashReporter
    lateinit var appIntegrityChecker: AppIntegrityChecker
    lateinit var updateManager: UpdateManager

    private lateinit var authStateView: TextView
    private lateinit var authHintView: TextView
    private lateinit var localeValueView: TextView
    private lateinit var defaultInputLanguageValueView: TextView
    private lateinit var defaultOutputLanguageValueView: TextView
    private lateinit var currentVersionValueView: TextView
    private lateinit var updateStatusValueView: TextView
    private lateinit var statusView: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    private lateinit var logoutButton: Button
    private lateinit var changeLanguageButton: Button
    private lateinit var changeVoiceLanguagesButton: Button
    private lateinit var checkUpdatesButton: Button
    private lateinit var updateActionButton: Button
    private lateinit var inputMethodSettingsButton: Button
    /**
     * The crash-recovery views and buttons are bound only by bindRecoveryViews, so they are
     * initialized only after the recovery layout has been shown.
     */
    private lateinit var crashRecoverySummaryView: TextView
    private lateinit var crashRecoveryStatusView: TextView
    lateinit var crashUploadButton: Button
    lateinit var crashExportButton: Button
    lateinit var crashClearButton: Button
    lateinit var crashContinueButton: Button

    /**
     * Null means no update state is known yet; renderUpdateSection then shows the unknown text and
     * hides the action button. Nothing in this class assigns it.
     */
    var latestUpdateSnapshot: UpdateStatusSnapshot? = null
    /**
     * Supplies the fallback version text when the snapshot has no release, and is the download
     * target when the action button is pressed in the AVAILABLE or FAILED state.
     */
    var latestAvailableRelease: AndroidLatestReleaseResponse? = null
    /**
     * Stops the update-available dialog from reappearing for the same version while this activity
     * instance lives; recreate() starts a new instance, so the value is lost there.
     */
    private var lastPromptedReleaseVersion: String? = null
    /**
     * Same per-instance guard for the install-ready dialog, which callers can bypass with force =
     * true.
     */
    private var lastPromptedInstallVersion: String? = null
    var downloadMonitorJob: Job? = null
    /**
     * Written only through setBusy, which also reapplies the button state.
     */
    var isBusy: Boolean = false
        private set
    /**
     * True while the recovery layout is showing; onResume then skips every main-screen refresh.
     */
    private var recoveryMode: Boolean = false
    /**
     * Guards initializeMainUi so that the layout and listeners are set up only once per instance.
     */
    private var mainUiInitialized: Boolean = false
    /**
     * Holds a default-constructed value until a fetched config replaces it; registrationEnabled is
     * read from here for the register button and the register dialog.
     */
    var clientConfig: ClientConfigResponse = ClientConfigResponse()
    /**
     * Null before the first check. The checks treat null differently: applyActionState uses ok !=
     * false, which counts null as allowed, while ensureIntegrityReady requires ok == true.
     */
    private var integrityReport: IntegrityReport? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The saved app locale is applied before super.onCreate so that the activity is created in
        // that language. A fresh PreferencesStore is used because the field is not set yet.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(PreferencesStore(this).currentLocale().languageTag))
        super.onCreate(savedInstanceState)
        telemetry = Telemetry(applicationContext)
        store = AuthSessionStore(applicationContext)
        preferencesStore = PreferencesStore(applicationContext)
        deviceIdentityStore = DeviceBinder(applicationContext, telemetry)
        languageCatalogRepository = LanguageResolver(applicationContext)
        // Reuses the application's crash reporter when the application is NkbApplication;
        // otherwise this builds its own reporter and installs its handler.
        crashReporter = (application as? NkbApplication)?.crashReporter() ?: AppCrashReporter(
            applicationContext,
            telemetry,
            store,
        ).also { reporter ->
            // Chain the crash handler in front of the previous default handler once.
            if (!reporter.installed) {
                reporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler(reporter))
                reporter.installed = true
            }
        }

        // Counts consecutive unfinished starts of this entry point. If the previous record is from
        // settings_activity and has completed = false with a count of 1, the new record gets 2. A
        // completed record, a missing one, or one from another entry point resets the count, so
        // the new record gets 1.
        val previousStartupState = crashReporter.reportStore.readStartupState()
        val priorIncompleteCount =
            if (previousStartupState != null && !previousStartupState.completed && previousStartupState.entryPoint == "settings_activity") {
                previousStartupState.consecutiveIncompleteCount
            } else {
                0
            }
        // Written before any UI work. If initialization crashes, the record is left with completed
        // = false and the higher count, and the next launch will see it.
        crashReporter.reportStore.writeStartupState(
            ClientCrashStartupState(
                entryPoint = "settings_activity",
                phase = "settings_activity_onCreate",
                startedAt = Instant.now().toString(),
                completed = false,
                consecutiveIncompleteCount = priorIncompleteCount + 1,
            ),
        )

        val reportStore = crashReporter.reportStore
        if (reportStore.readPendingCrash() == null) {
            // Read back after the write above, so in practice this is the record just written,
            // with completed = false and a count of priorIncompleteCount + 1.
            val startupState = reportStore.readStartupState()
            // The main UI is chosen only when there is no pending crash and the count is below 2,
            // which means no unfinished settings start came before this one. One prior unfinished
            // start gives a count of 2 and sends the screen to recovery.
            if (startupState == null || startupState.completed || startupState.consecutiveIncompleteCount < 2) {
                initializeMainUi()
                return
            }
        }
        // Reached when a crash report is pending or after two consecutive unfinished starts.
        showCrashRecoveryUi()
    }

    override fun onResume() {
        super.onResume()
        // The saved locale is reapplied on every resume, in case it was changed while the activity
        // was in the background.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(PreferencesStore(this).currentLocale().languageTag))
        // In recovery mode, or before the main UI is set up, the main views and updateManager are
        // uninitialized lateinit fields, and the refreshes below would throw on them.
        if (recoveryMode || !mainUiInitialized) {
            return
        }
        crashReporter.recordStartupPhase("settings_activity_onResume")
        refreshIntegrityState()
        refreshSummary()
        refreshUpdateSummary()
        loadClientConfig()
        // Relies on updateManager, which initializeMainUi has already created because
        // mainUiInitialized is true at this point.
        maybeResumePendingInstall()
        refreshUpdateState(trigger = "settings_resume", forceCheck = false, promptForUpdate = false)
        val reportStore = crashReporter.reportStore
        // Deleting the startup record under the shared crash-store lock means a launch that
        // reached resume is not counted as an unfinished start by the next onCreate.
        synchronized(CrashReportStore.LOCK) {
            if (reportStore.startupStateFile.exists()) {
                reportStore.startupStateFile.delete()
            }
        }
    }

    override fun onDestroy() {
        downloadMonitorJob?.cancel()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_RECORD_AUDIO) {
            refreshSummary()
        }
    }

    private fun initializeMainUi() {
        // A repeated call, for example from the recovery Continue button after the main UI already
        // exists, only leaves recovery mode.
        if (mainUiInitialized) {
            recoveryMode = false
            return
        }
        recoveryMode = false
        mainUiInitialized = true
        // The layout must be set before bindViews. Dependencies must be created before
        // refreshSummary, which runs the integrity checker, and before the config and update tasks
        // are launched.
        setContentView(R.layout.activity_settings)
        ensureOperationalDependencies()
        bindViews()
        bindActions()
        refreshSummary()
        refreshUpdateSummary()
        requestMicPermissionIfNeeded()
        loadClientConfig()
        refreshUpdateState(
            trigger = "settings_open",
            forceCheck = false,
            promptForUpdate = true,
        )
        // Posting to the main-thread queue defers the deletion of the startup record until after
        // this setup, and the onCreate that called it, have returned without throwing.
        window.decorView.post {
            val reportStore = crashReporter.reportStore
            synchronized(CrashReportStore.LOCK) {
                if (reportStore.startupStateFile.exists()) {
                    reportStore.startupStateFile.delete()
                }
            }
        }
    }

    /**
     * Looks up ids from activity_settings, so it is valid only after that layout has been set.
     */
    private fun bindViews() {
        authStateView = findViewById(R.id.settings_auth_state)
        authHintView = findViewById(R.id.settings_auth_hint)
        localeValueView = findViewById(R.id.settings_locale_value)
        defaultInputLanguageValueView = findViewById(R.id.settings_default_input_language)
        defaultOutputLanguageValueView = findViewById(R.id.settings_default_output_language)
        currentVersionValueView = findViewById(R.id.settings_current_version)
        updateStatusValueView = findViewById(R.id.settings_update_status)
        statusView = findViewById(R.id.settings_status)
        loginButton = findViewById(R.id.settings_login)
        registerButton = findViewById(R.id.settings_register)
        logoutButton = findViewById(R.id.settings_logout)
        changeLanguageButton = findViewById(R.id.settings_change_language)
        changeVoiceLanguagesButton = findViewById(R.id.settings_change_voice_languages)
        checkUpdatesButton = findViewById(R.id.settings_check_updates)
        updateActionButton = findViewById(R.id.settings_update_action)
        inputMethodSettingsButton = findViewById(R.id.settings_input_method)
    }

    private fun bindActions() {
        loginButton.setOnClickListener {
            showLoginDialog()
        }
        registerButton.setOnClickListener {
            showRegisterDialog()
        }
        logoutButton.setOnClickListener {
            logout()
        }
        changeLanguageButton.setOnClickListener {
            showLanguageDialog()
        }
        changeVoiceLanguagesButton.setOnClickListener {
            showVoiceLanguageDialog()
        }
        checkUpdatesButton.setOnClickListener {
            // A manual check forces a network check and allows the update-available prompt, unlike
            // the check made on resume.
            refreshUpdateState(
                trigger = "settings_manual",
                forceCheck = true,
                promptForUpdate = true,
            )
        }
        updateActionButton.setOnClickListener {
            handleUpdateAction()
        }
        inputMethodSettingsButton.setOnClickListener {
            // Opens the system screen for enabling and choosing input methods.
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }
    }

    private fun bindRecoveryViews() {
        crashRecoverySummaryView = findViewById(R.id.crash_recovery_summary)
        crashRecoveryStatusView = findViewById(R.id.crash_recovery_status)
        crashUploadButton = findViewById(R.id.crash_recovery_upload)
        crashExportButton = findViewById(R.id.crash_recovery_export)
        crashClearButton = findViewById(R.id.crash_recovery_clear)
        crashContinueButton = findViewById(R.id.crash_recovery_continue)
    }

    /**
     * Continue swaps the settings layout in through initializeMainUi, even though the pending
     * crash or startup record is still present.
     */
    private fun bindRecoveryActions() {
        crashUploadButton.setOnClickListener { uploadPendingCrashReport() }
        crashExportButton.setOnClickListener { exportCrashDiagnostics() }
        crashClearButton.setOnClickListener { clearLocalRecoveryState() }
        crashContinueButton.setOnClickListener { initializeMainUi() }
    }

    private fun showCrashRecoveryUi() {
        // Set before anything else so that an onResume during recovery skips the main-screen
        // refreshes.
        recoveryMode = true
        setContentView(R.layout.activity_crash_recovery)
        bindRecoveryViews()
        bindRecoveryActions()

        val reportStore = crashReporter.reportStore
        val pendingCrash = reportStore.readPendingCrash()
        val summary =
            when {
                pendingCrash != null -> {
                    // For example, exceptionClass java.lang.IllegalStateException with launchPhase
                    // settings_activity_onCreate gives "IllegalStateException during
                    // settings_activity_onCreate" followed by the message. A blank phase falls
                    // back to launchEntry, and then to "startup".
                    val exceptionName = pendingCrash.exceptionClass.substringAfterLast('.')
                    val message = pendingCrash.message?.takeIf(String::isNotBlank) ?: "No message"
                    val phase = pendingCrash.launchPhase?.takeIf(String::isNotBlank) ?: pendingCrash.launchEntry?.takeIf(String::isNotBlank) ?: "startup"
                    "$exceptionName during $phase\n$message"
                }

                else -> {
                    // With no pending crash, recovery was triggered by repeated unfinished starts,
                    // so the last recorded phase is shown.
                    val startupState = reportStore.readStartupState()
                    if (startupState != null) {
                        "Previous startup did not finish.\n${startupState.phase}"
                    } else {
                        "Recovery mode is active."
                    }
                }
            }
        crashRecoverySummaryView.text = summary
        crashRecoveryStatusView.text = localizedString(R.string.crash_recovery_ready_state)
        lifecycleScope.launch(block = CrashRecoveryRefresh(this))
    }

    fun uploadPendingCrashReport(
        silent: Boolean = false,
    ) {
        // Requires the recovery buttons to be bound, meaning showCrashRecoveryUi has run. Without
        // a pending crash it only reports that nothing is stored.
        val pendingCrash = crashReporter.reportStore.readPendingCrash()
        if (pendingCrash == null) {
            showRecoveryStatus(localizedString(R.string.crash_local_state_cleared))
            return
        }
        // All four recovery buttons are disabled for the duration of the upload; nothing in this
        // method enables them again.
        crashUploadButton.isEnabled = false
        crashExportButton.isEnabled = false
        crashClearButton.isEnabled = false
        crashContinueButton.isEnabled = false
        showRecoveryStatus(localizedString(R.string.crash_uploading))
        lifecycleScope.launch(block = CrashRecoveryAction(this, pendingCrash, silent))
    }

    fun cacheRequestProofPolicy(
        policy: RequestProofPolicy,
    ) {
        // Stores the server's policy so that currentRequestProofPolicy can rebuild it later. The
        // preferred version and the challenge flag are each written with their own edit.
        preferencesStore.saveRequestProofVersions(policy.supportedVersions)
        preferencesStore.prefs.edit().putString("request_proof_preferred_version", policy.preferredVersion).apply()
        preferencesStore.prefs.edit().putBoolean("request_proof_challenge_supported", policy.challengeSupported).apply()
    }

    suspend fun createRequestProof(
        accessToken: String,
        method: String,
        path: String,
        bodyText: String,
    ): RequestProofHeaders {
        // These headers are used only for the challenge request on the version 1 path.
        val headers = currentClientSecurityHeaders()
        val deviceId = store.getOrCreateDeviceId()
        val policy = currentRequestProofPolicy()
        // Version 1 needs a server challenge; fall back to version 2 when challenges are unsupported.
        val version = if (policy.selectVersion() == "1" && !policy.challengeSupported) "2" else policy.selectVersion()
        // Every value other than "1" takes the V2 branch, which signs locally without a network
        // call. A selected "1" with challenges supported first fetches a challenge and then signs
        // with V1. A selected "1" without challenge support becomes "2".
        return if (version != "1") {
            deviceIdentityStore.signRequestV2(deviceId, method, path, accessToken, bodyText)
        } else {
            deviceIdentityStore.signRequestV1(
                apiClient.requestProofChallenge(accessToken, deviceId, headers),
                deviceId,
                method,
                path,
                accessToken,
                bodyText,
            )
        }
    }

    /**
     * Fetches a server challenge for the given operation and device, then has the device binder
     * turn it into a binding payload.
     */
    suspend fun buildDeviceBinding(
        deviceId: String,
        operation: String,
    ): DeviceBindingPayload =
        deviceIdentityStore.createBinding(
            apiClient.requestDeviceChallenge(deviceId, operation),
            deviceId,
        )

    fun currentClientSecurityHeaders(): ClientSecurityHeaders {
        // Uses the cached report, and runs a fresh check only when no report has been cached yet.
        val report = integrityReport ?: appIntegrityChecker.check()
        return report.toClientSecurityHeaders()
    }

    /**
     * When no flag has been cached, challenge support defaults to true.
     */
    private fun currentRequestProofPolicy(): RequestProofPolicy =
        requestProofPolicyFrom(
            preferencesStore.supportedRequestProofVersions(),
            preferencesStore.preferredRequestProofVersion(),
            preferencesStore.prefs.getBoolean("request_proof_challenge_supported", true),
        )

    private fun ensureIntegrityReady(
        showMessage: Boolean = true,
    ): Boolean {
        // Re-runs the integrity check on every call, so the result reflects the current state
        // rather than the one cached at startup.
        refreshIntegrityState()
        if (integrityReport?.ok == true) {
            return true
        }
        if (showMessage) {
            showStatus(localizedString(R.string.integrity_block_auth))
        }
        return false
    }

    fun buildDeviceName(): String {
        // MANUFACTURER "Google" with MODEL "Pixel 7" gives "Google Pixel 7". Equal values such as
        // "Nokia" and "Nokia" collapse to one; distinct is case-sensitive. When both are blank the
        // result is "Android device".
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        return listOf(manufacturer, model)
            .filterNot { it.isBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android device" }
    }

    private fun logout() {
        val session =
            store.loadSession() ?: run {
                showStatus(localizedString(R.string.auth_not_signed_in))
                refreshSummary()
                return
            }
        // If integrity fails, the local session is dropped without contacting the server and a
        // generic error is shown.
        if (!ensureIntegrityReady(showMessage = false)) {
            store.clearSession()
            refreshSummary()
            showStatus(localizedString(R.string.unexpected_error))
            return
        }

        // Buttons are locked until the logout task ends; clearing the busy state is left to that
        // task.
        setBusy(true)
        lifecycleScope.launch(block = LogoutTask(this, session))
    }

    fun refreshSummary() {
        // Runs a fresh integrity check on each refresh. A failing check overrides both the sign-in
        // hint and the status line.
        refreshIntegrityState()
        val signedIn = store.loadSession() != null
        authStateView.text =
            if (signedIn) {
                localizedString(R.string.auth_signed_in)
            } else {
                localizedString(R.string.auth_not_signed_in)
            }
        authHintView.text =
            if (signedIn) {
                localizedString(R.string.auth_hint_signed_in)
            } else {
                localizedString(R.string.auth_hint_signed_out)
            }
        if (integrityReport?.ok == false) {
            authHintView.text = localizedString(R.string.integrity_block_hint)
            statusView.text = localizedString(R.string.integrity_block_auth)
        }
        localeValueView.text = localizedString(preferencesStore.currentLocale().labelRes)
        defaultInputLanguageValueView.text =
            languageCatalogRepository.resolveDisplayName(
                languageCatalogRepository.resolveInput(preferencesStore.inputLanguage()),
            )
        defaultOutputLanguageValueView.text =
            languageCatalogRepository.resolveDisplayName(
                languageCatalogRepository.resolveOutput(preferencesStore.outputLanguage()),
            )
        currentVersionValueView.text = "0.4.17 (37)"
        applyActionState(signedIn)
        // The ready text is written only when the status line is empty, so an earlier message
        // stays visible.
        if (statusView.text.isNullOrBlank()) {
            statusView.text = localizedString(R.string.status_ready)
        }
    }

    private fun requestMicPermissionIfNeeded() {
        if (hasMicPermission()) {
            return
        }
        // The answer arrives in onRequestPermissionsResult with this request code, where only
        // refreshSummary runs; the grant result is not inspected.
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
    }

    private fun hasMicPermission(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun maybeResumePendingInstall() {
        // Acts only when a pending download is stored and is flagged for resuming its install.
        val pendingApk = updateManager.preferencesStore.pendingDownload() ?: return
        if (!pendingApk.installResumeRequested) {
            return
        }
        lifecycleScope.launch(block = InstallReadyCheck(this))
    }

    private fun startUpdateDownload(
        release: AndroidLatestReleaseResponse,
    ) {
        setBusy(true)
        lifecycleScope.launch(block = DownloadStartTask(this, release))
    }

    fun startDownloadMonitor() {
        // Makes the call idempotent while a monitor is running; stopDownloadMonitor clears the
        // reference so that a later call starts a new monitor.
        if (downloadMonitorJob?.isActive == true) {
            return
        }
        downloadMonitorJob = lifecycleScope.launch(block = DownloadMonitorTask(this))
    }

    fun stopDownloadMonitor() {
        downloadMonitorJob?.cancel()
        downloadMonitorJob = null
    }

    private fun launchInstallFlow() {
        lifecycleScope.launch(block = UpdateResultHandler(this))
    }

    fun maybePromptUpdateAvailable(
        release: AndroidLatestReleaseResponse,
    ) {
        // Remembered before the dialog is shown, so dismissing it with Later still suppresses the
        // dialog for that version.
        if (lastPromptedReleaseVersion == release.version) {
            return
        }
        lastPromptedReleaseVersion = release.version
        MaterialAlertDialogBuilder(this)
            .setTitle(localizedString(R.string.dialog_update_available_title, release.version))
            .setMessage(buildUpdateDialogMessage(release))
            .setNegativeButton(R.string.dialog_update_later, null)
            .setPositiveButton(R.string.update_action_download) { _, _ ->
                startUpdateDownload(release)
            }.show()
    }

    fun maybePromptInstallReady(
        release: AndroidLatestReleaseResponse,
        force: Boolean = false,
    ) {
        // force = true shows the dialog even when this version was already offered.
        if (!force && lastPromptedInstallVersion == release.version) {
            return
        }
        lastPromptedInstallVersion = release.version
        MaterialAlertDialogBuilder(this)
            .setTitle(localizedString(R.string.dialog_install_ready_title, release.version))
            .setMessage(localizedString(R.string.dialog_install_ready_message, release.version))
            .setNegativeButton(R.string.dialog_update_later, null)
            .setPositiveButton(R.string.update_action_install) { _, _ ->
                launchInstallFlow()
            }.show()
    }

    fun renderUpdateSection(
        trailingNote: String? = null,
    ) {
        // Each version text takes snapshot.release first, then latestAvailableRelease, then an
        // empty string.
        val snapshot = latestUpdateSnapshot
        currentVersionValueView.text = "0.4.17 (37)"
        if (snapshot == null) {
            updateStatusValueView.text = localizedString(R.string.update_state_unknown)
            updateActionButton.visibility = View.GONE
            applyActionState(store.loadSession() != null)
            return
        }
        val status = snapshot.kind
        updateStatusValueView.text =
            when (status) {
                DownloadStatus.NONE -> localizedString(R.string.update_state_none)
                DownloadStatus.AVAILABLE -> {
                    localizedString(R.string.update_state_available, snapshot.release?.version ?: latestAvailableRelease?.version.orEmpty())
                }

                DownloadStatus.DOWNLOADING -> {
                    val progress = snapshot.progressPercent
                    val detail =
                        if (progress != null) {
                            localizedString(
                                R.string.update_state_downloading_progress,
                                snapshot.release?.version ?: latestAvailableRelease?.version.orEmpty(),
                                progress,
                            )
                        } else {
                            localizedString(
                                R.string.update_state_downloading,
                                snapshot.release?.version ?: latestAvailableRelease?.version.orEmpty(),
                            )
                        }
                    detail
                }

                DownloadStatus.READY_TO_INSTALL, DownloadStatus.NEEDS_INSTALL_PERMISSION, DownloadStatus.INSTALLING -> {
                    localizedString(R.string.update_state_ready, snapshot.release?.version ?: latestAvailableRelease?.version.orEmpty())
                }

                DownloadStatus.UP_TO_DATE -> {
                    localizedString(R.string.update_state_up_to_date, snapshot.release?.version ?: latestAvailableRelease?.version.orEmpty())
                }

                DownloadStatus.FAILED -> {
                    localizedString(R.string.update_state_failed)
                }
            }
        // The note replaces the status text only for FAILED and UP_TO_DATE. For example,
        // UP_TO_DATE with a note gives the update_check_result_note text instead of the up-to-date
        // text.
        if (!trailingNote.isNullOrBlank() && (status == DownloadStatus.FAILED || status == DownloadStatus.UP_TO_DATE)) {
            updateStatusValueView.text = localizedString(R.string.update_check_result_note, trailingNote)
        }
        when (status) {
            DownloadStatus.AVAILABLE -> {
                updateActionButton.visibility = View.VISIBLE
                updateActionButton.text = localizedString(R.string.update_action_download)
            }

            DownloadStatus.READY_TO_INSTALL, DownloadStatus.NEEDS_INSTALL_PERMISSION -> {
                updateActionButton.visibility = View.VISIBLE
                updateActionButton.text = localizedString(R.string.update_action_install)
            }

            DownloadStatus.UP_TO_DATE -> {
                updateActionButton.visibility = View.VISIBLE
                updateActionButton.text = localizedString(R.string.update_action_reinstall)
            }

            DownloadStatus.FAILED -> {
                // Retry is offered only when there is a known release to download again.
                updateActionButton.visibility = if (latestAvailableRelease != null) View.VISIBLE else View.GONE
                updateActionButton.text = localizedString(R.string.update_action_retry)
            }

            else -> updateActionButton.visibility = View.GONE
        }
        applyActionState(store.loadSession() != null)
    }

    private fun handleUpdateAction() {
        // Mirrors the button mapping in applyActionState. UP_TO_DATE goes to the install flow
        // behind the reinstall label. AVAILABLE or FAILED with no known release does nothing.
        when (latestUpdateSnapshot?.kind) {
            DownloadStatus.AVAILABLE,
            DownloadStatus.FAILED,
            -> latestAvailableRelease?.let(::startUpdateDownload)
            DownloadStatus.READY_TO_INSTALL,
            DownloadStatus.NEEDS_INSTALL_PERMISSION,
            DownloadStatus.UP_TO_DATE,
            -> launchInstallFlow()
            else -> Unit
        }
    }

    private fun applyActionState(signedIn: Boolean) {
        // A missing report counts as allowed here, unlike in ensureIntegrityReady.
        val integritySafe = integrityReport?.ok != false
        loginButton.visibility = if (signedIn) View.GONE else View.VISIBLE
        // For example, when signed out, not busy, with registration enabled and integrity passing,
        // login and register are visible and enabled while logout is hidden.
        registerButton.visibility = if (!signedIn && clientConfig.registrationEnabled) View.VISIBLE else View.GONE
        logoutButton.visibility = if (signedIn) View.VISIBLE else View.GONE
        loginButton.isEnabled = !isBusy && !signedIn && integritySafe
        registerButton.isEnabled = !isBusy && !signedIn && clientConfig.registrationEnabled && integritySafe
        logoutButton.isEnabled = !isBusy && signedIn
        changeLanguageButton.isEnabled = !isBusy
        changeVoiceLanguagesButton.isEnabled = !isBusy
        inputMethodSettingsButton.isEnabled = !isBusy
        checkUpdatesButton.isEnabled = !isBusy && integritySafe
        // Download and retry require integrity, while the install actions require only that the
        // screen is not busy.
        updateActionButton.isEnabled =
            when (latestUpdateSnapshot?.kind) {
                DownloadStatus.AVAILABLE,
                DownloadStatus.FAILED,
                -> !isBusy && integritySafe
                DownloadStatus.READY_TO_INSTALL,
                DownloadStatus.NEEDS_INSTALL_PERMISSION,
                DownloadStatus.UP_TO_DATE,
                -> !isBusy
                else -> false
            }
        // Disabled buttons are dimmed to 0.55 alpha; the language and input-method buttons are not
        // dimmed.
        loginButton.alpha = if (loginButton.isEnabled) 1f else 0.55f
        registerButton.alpha = if (registerButton.isEnabled) 1f else 0.55f
        logoutButton.alpha = if (logoutButton.isEnabled) 1f else 0.55f
        changeVoiceLanguagesButton.alpha = if (changeVoiceLanguagesButton.isEnabled) 1f else 0.55f
        checkUpdatesButton.alpha = if (checkUpdatesButton.isEnabled) 1f else 0.55f
        updateActionButton.alpha = if (updateActionButton.isEnabled) 1f else 0.55f
    }

    private fun exportCrashDiagnostics() {
        var exportFile: File? = null
        val pendingCrash = crashReporter.reportStore.readPendingCrash()
        if (pendingCrash != null) {
            val reportStore = crashReporter.reportStore
            // Built under the crash-store lock. An existing bundle for the same reportId is
            // replaced. The bundle holds the crash report JSON, plus the startup record and the
            // current and rotated logs when those files exist.
            synchronized(CrashReportStore.LOCK) {
                reportStore.exportDir.mkdirs()
                val bundleFile = File(reportStore.exportDir, "nkb-crash-" + pendingCrash.reportId + ".zip")
                // Assigned before writing, so after this block exportFile is null only when no
                // crash is pending.
                exportFile = bundleFile
                if (bundleFile.exists()) {
                    bundleFile.delete()
                }
                ZipOutputStream(FileOutputStream(bundleFile)).use { stream ->
                    val reportJson = reportStore.json.encodeToString(ClientCrashReport.serializer(), pendingCrash)
                    stream.putNextEntry(ZipEntry("pending-crash.json"))
                    stream.write(reportJson.toByteArray(Charsets.UTF_8))
                    stream.closeEntry()
                    if (reportStore.startupStateFile.exists()) {
                        val startupJson = reportStore.startupStateFile.readText()
                        stream.putNextEntry(ZipEntry("startup-state.json"))
                        stream.write(startupJson.toByteArray(Charsets.UTF_8))
                        stream.closeEntry()
                    }
                    val logFile = File(reportStore.logsDir, "nkb-client.log")
                    if (logFile.exists()) {
                        CrashReportStore.addFileToZip(stream, logFile, "nkb-client.log")
                    }
                    val rotatedLogFile = File(reportStore.logsDir, "nkb-client.log.1")
                    if (rotatedLogFile.exists()) {
                        CrashReportStore.addFileToZip(stream, rotatedLogFile, "nkb-client.log.1")
                    }
                }
            }
        }
        val bundle = exportFile
        if (bundle == null) {
            showRecoveryStatus(localizedString(R.string.crash_export_failed))
            return
        }
        // The authority must match a FileProvider declared in the manifest whose paths include the
        // export directory; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "xyz.bridevel.ime.fileprovider", bundle)
        val shareIntent =
            Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(shareIntent, localizedString(R.string.crash_export)))
        showRecoveryStatus(localizedString(R.string.crash_exported))
    }

    private fun clearLocalRecoveryState() {
        // Clears the stored report and the startup record, so the next onCreate takes the main-UI
        // path.
        crashReporter.clearStoredReport()
        val reportStore = crashReporter.reportStore
        synchronized(CrashReportStore.LOCK) {
            if (reportStore.startupStateFile.exists()) {
                reportStore.startupStateFile.delete()
            }
        }
        val pendingTurnDir = File(applicationContext.filesDir, "pending-turn")
        val pendingTurnJson = File(pendingTurnDir, "current-turn.json")
        val pendingTurnAudio = File(pendingTurnDir, "current-turn.pcm")
        // The pending-turn files are deleted under PendingTurnStore's lock so this does not
        // interleave with that store's file access.
        synchronized(PendingTurnStore.LOCK) {
            if (pendingTurnJson.exists()) {
                pendingTurnJson.delete()
            }
            if (pendingTurnAudio.exists()) {
                pendingTurnAudio.delete()
            }
        }
        store.clearSession()
        // The broadcast is limited to this package and tells listening components that the session
        // ended with a logout event.
        applicationContext.sendBroadcast(
            Intent("xyz.bridevel.ime.AUTH_STATE_CHANGED")
                .setPackage(applicationContext.packageName)
                .putExtra("event", "logout"),
        )
        showRecoveryStatus(localizedString(R.string.crash_local_state_cleared))
    }

    fun showRecoveryStatus(message: String) {
        // Task code may call this while the main layout is showing, where the recovery view was
        // never bound.
        if (::crashRecoveryStatusView.isInitialized) {
            crashRecoveryStatusView.text = message
        }
    }

    private fun refreshUpdateState(
        trigger: String,
        forceCheck: Boolean,
        promptForUpdate: Boolean,
    ) {
        // If integrity fails, the last known snapshot is rendered without any network request.
        if (!ensureIntegrityReady(showMessage = false)) {
            renderUpdateSection()
            return
        }
        lifecycleScope.launch(block = UpdateCheckTask(this, trigger, forceCheck, promptForUpdate))
    }

    fun refreshUpdateSummary() {
        // Unlike refreshUpdateState, this refresh runs without an integrity check.
        lifecycleScope.launch(block = UpdateSnapshotRefresh(this))
    }

    private fun refreshIntegrityState() {
        val report = appIntegrityChecker.check()
        val previous = integrityReport
        integrityReport = report
        // Telemetry is logged on the first evaluation, or when clientIntegrity, riskSignals or
        // signatureMatched change. A change only in signatureCheckEnabled is stored but not
        // logged.
        if (
            previous != null &&
            previous.clientIntegrity == report.clientIntegrity &&
            previous.riskSignals == report.riskSignals &&
            previous.signatureMatched == report.signatureMatched
        ) {
            return
        }
        telemetry.logInfo(
            "client.settings_integrity_evaluated",
            extras =
                mapOf(
                    "client_integrity" to report.clientIntegrity,
                    "signature_check_enabled" to report.signatureCheckEnabled,
                    "signature_matched" to report.signatureMatched,
                    "risk_signals" to report.riskSignals.joinToString(","),
                ),
        )
    }

    fun ensureOperationalDependencies() {
        // Each dependency is created only if it is missing, so repeated calls keep the existing
        // instances.
        if (!::appIntegrityChecker.isInitialized) {
            appIntegrityChecker = AppIntegrityChecker(applicationContext)
        }
        // A check that throws leaves the report null, which applyActionState treats as allowed and
        // ensureIntegrityReady treats as not ready.
        integrityReport = runCatching { appIntegrityChecker.check() }.getOrNull()
        if (!::apiClient.isInitialized) {
            apiClient = NkbApiClient(createHttpClient(telemetry))
        }
        if (!::updateManager.isInitialized) {
            updateManager =
                UpdateManager(
                    applicationContext,
                    apiClient,
                    preferencesStore,
                    telemetry,
                )
        }
    }

    private fun loadClientConfig() {
        // If integrity fails, the config is not fetched and the summary is refreshed to show the
        // block message.
        if (!ensureIntegrityReady(showMessage = false)) {
            refreshSummary()
            return
        }
        lifecycleScope.launch(block = ClientConfigFetch(this))
    }

    private fun showLoginDialog() {
        if (!ensureIntegrityReady()) {
            refreshSummary()
            return
        }
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_login, null, false)
        val emailInput = dialogView.findViewById<TextInputEditText>(R.id.login_email)
        val passwordInput = dialogView.findViewById<TextInputEditText>(R.id.login_password)
        val progressView = dialogView.findViewById<ProgressBar>(R.id.login_progress)
        val errorView = dialogView.findViewById<TextView>(R.id.login_error)
        val submitButton = dialogView.findViewById<Button>(R.id.dialog_submit)
        val cancelView = dialogView.findViewById<TextView>(R.id.dialog_cancel)
        val registerLinkView = dialogView.findViewById<TextView>(R.id.dialog_register_link)
        val dialog =
            MaterialAlertDialogBuilder(this, R.style.Theme_NKBIME_Dialog)
                .setView(dialogView)
                .create()
        cancelView.setOnClickListener { dialog.dismiss() }
        registerLinkView.visibility = if (clientConfig.registrationEnabled) View.VISIBLE else View.GONE
        registerLinkView.setOnClickListener {
            dialog.dismiss()
            showRegisterDialog()
        }
        submitButton.setOnClickListener {
            // The email is trimmed but the password is taken as typed.
            val email = emailInput.text?.toString()?.trim().orEmpty()
            val password = passwordInput.text?.toString().orEmpty()
            if (email.isBlank() || password.isBlank()) {
                errorView.text = localizedString(R.string.login_error_required)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            setBusy(true)
            // Both the screen buttons and the dialog controls are locked. The dialog and its views
            // are passed to LoginTask so that it can close the dialog or show an error.
            setDialogBusy(dialogView, progressView, errorView, busy = true)
            lifecycleScope.launch(
                block =
                    LoginTask(
                        this,
                        email,
                        password,
                        dialog,
                        errorView,
                        dialogView,
                        progressView,
                    ),
            )
        }
        dialog.show()
        // The background is set after show() because the dialog's window contents are created on
        // show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun showRegisterDialog() {
        if (!ensureIntegrityReady()) {
            refreshSummary()
            return
        }
        if (!clientConfig.registrationEnabled) {
            showStatus(localizedString(R.string.register_disabled))
            return
        }
        // One device id is used for every captcha and register request made from this dialog.
        val deviceId = store.getOrCreateDeviceId()
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_register, null, false)
        val emailInput = dialogView.findViewById<TextInputEditText>(R.id.login_email)
        val passwordInput = dialogView.findViewById<TextInputEditText>(R.id.login_password)
        val confirmInput = dialogView.findViewById<TextInputEditText>(R.id.register_confirm_password)
        val captchaInput = dialogView.findViewById<TextInputEditText>(R.id.register_captcha_input)
        val captchaImageView = dialogView.findViewById<ImageView>(R.id.register_captcha_image)
        val reloadButton = dialogView.findViewById<Button>(R.id.register_captcha_reload)
        val captchaProgress = dialogView.findViewById<ProgressBar>(R.id.register_captcha_progress)
        val dialogProgress = dialogView.findViewById<ProgressBar>(R.id.login_progress)
        val errorView = dialogView.findViewById<TextView>(R.id.login_error)
        val submitButton = dialogView.findViewById<Button>(R.id.register_submit)
        val cancelView = dialogView.findViewById<TextView>(R.id.register_cancel)
        val loginLinkView = dialogView.findViewById<TextView>(R.id.dialog_login_link)
        // Shared with the captcha and register coroutines, which replace the loaded challenge.
        val captchaToken = Ref.ObjectRef<CaptchaChallengeResponse?>()
        val dialog =
            MaterialAlertDialogBuilder(this, R.style.Theme_NKBIME_Dialog)
                .setView(dialogView)
                .create()

        // Captures the dialog's views so that reloads and the initial load all call the same
        // routine.
        fun loadCaptcha() = loadCaptchaForRegister(captchaToken, captchaInput, captchaImageView, captchaProgress, reloadButton, submitButton, dialog, errorView, deviceId)

        cancelView.setOnClickListener { dialog.dismiss() }
        loginLinkView.setOnClickListener {
            dialog.dismiss()
            showLoginDialog()
        }
        // Submit stays disabled until a captcha load finishes; loadCaptchaForRegister disables it
        // again on each reload.
        submitButton.isEnabled = false
        reloadButton.setOnClickListener { loadCaptcha() }
        submitButton.setOnClickListener {
            val email = emailInput.text?.toString()?.trim().orEmpty()
            val password = passwordInput.text?.toString().orEmpty()
            val confirm = confirmInput.text?.toString().orEmpty()
            val captchaAnswer = captchaInput.text?.toString()?.trim().orEmpty()
            // The checks run in order: required fields, a minimum of 8 characters (so "abc12345"
            // passes), matching confirmation, a typed captcha answer, and finally a loaded
            // challenge.
            if (email.isBlank() || password.isBlank() || confirm.isBlank()) {
                errorView.text = localizedString(R.string.register_error_required)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (password.length < 8) {
                errorView.text = localizedString(R.string.register_password_too_short)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (password != confirm) {
                errorView.text = localizedString(R.string.register_password_mismatch)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (captchaAnswer.isBlank()) {
                errorView.text = localizedString(R.string.api_400_captcha_required)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            if (captchaToken.element == null) {
                errorView.text = localizedString(R.string.register_error_captcha_load)
                errorView.visibility = View.VISIBLE
                return@setOnClickListener
            }
            setBusy(true)
            setDialogBusy(dialogView, dialogProgress, errorView, busy = true)
            lifecycleScope.launch(
                block =
                    RegisterTask(
                        this,
                        email,
                        password,
                        deviceId,
                        captchaToken,
                        captchaAnswer,
                        dialog,
                        errorView,
                        dialogView,
                        dialogProgress,
                        reloadButton,
                        submitButton,
                        captchaInput,
                        captchaImageView,
                        captchaProgress,
                    ),
            )
        }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        loadCaptcha()
    }

    /**
     * Loads a new captcha into the register dialog. RegisterTask calls it again after a rejected answer.
     */
    fun loadCaptchaForRegister(
        captchaToken: Ref.ObjectRef<CaptchaChallengeResponse?>,
        captchaInput: TextInputEditText,
        captchaImageView: ImageView,
        captchaProgress: ProgressBar,
        reloadButton: Button,
        submitButton: Button,
        dialog: android.app.Dialog,
        errorView: TextView,
        deviceId: String,
    ) {
        // Clearing the token first makes the submit handler reject answers to the old captcha
        // while the new one loads.
        captchaToken.element = null
        captchaInput.text?.clear()
        captchaImageView.setImageDrawable(null)
        captchaProgress.visibility = View.VISIBLE
        reloadButton.isEnabled = false
        submitButton.isEnabled = false
        lifecycleScope.launch(
            block =
                CaptchaLoadTask(
                    this,
                    dialog,
                    captchaImageView,
                    captchaToken,
                    captchaProgress,
                    reloadButton,
                    submitButton,
                    errorView,
                    deviceId,
                ),
        )
    }

    fun showStatus(message: String) {
        statusView.text = message
    }

    private fun showLanguageDialog() {
        val current = preferencesStore.currentLocale()
        val values = AppLocale.entries.toTypedArray()
        val labels = values.map { locale -> localizedString(locale.labelRes) }.toTypedArray()
        // If the saved locale is not among the entries, this is -1 and no item is checked.
        val checkedIndex = values.indexOfFirst { it == current }

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings_language_title)
            .setSingleChoiceItems(labels, checkedIndex) { dialog, which ->
                val selected = values.getOrNull(which) ?: return@setSingleChoiceItems
                // Saves the choice and applies it before recreate(), so the new instance is
                // created in the chosen language by onCreate.
                PreferencesStore(this).prefs.edit().putString("app_locale", selected.id).apply()
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(selected.languageTag))
                refreshSummary()
                dialog.dismiss()
                recreate()
            }.setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun showVoiceLanguageDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_voice_languages, null, false)
        val inputDropdown = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.dialog_voice_input_language)
        val outputDropdown = dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.dialog_voice_output_language)
        val cancelView = dialogView.findViewById<Button>(R.id.dialog_voice_cancel)
        val saveView = dialogView.findViewById<Button>(R.id.dialog_save)
        val inputLanguages = languageCatalogRepository.inputLanguages()
        val outputLanguages = languageCatalogRepository.outputLanguages()
        // These hold language codes. Picking an item replaces them, and an out-of-range position
        // keeps the previous value.
        var selectedInput = languageCatalogRepository.resolveInput(preferencesStore.inputLanguage())
        var selectedOutput = languageCatalogRepository.resolveOutput(preferencesStore.outputLanguage())
        val inputLabels = inputLanguages.map { LanguageResolver.displayName(it) }
        val outputLabels = outputLanguages.map { LanguageResolver.displayName(it) }
        inputDropdown.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, inputLabels))
        outputDropdown.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, outputLabels))
        inputDropdown.setText(languageCatalogRepository.resolveDisplayName(selectedInput), false)
        outputDropdown.setText(languageCatalogRepository.resolveDisplayName(selectedOutput), false)
        inputDropdown.setOnClickListener { inputDropdown.showDropDown() }
        outputDropdown.setOnClickListener { outputDropdown.showDropDown() }
        inputDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedInput = inputLanguages.getOrNull(position)?.code ?: selectedInput
        }
        outputDropdown.setOnItemClickListener { _, _, position, _ ->
            selectedOutput = outputLanguages.getOrNull(position)?.code ?: selectedOutput
        }

        val dialog =
            MaterialAlertDialogBuilder(this, R.style.Theme_NKBIME_Dialog)
                .setView(dialogView)
                .create()

        cancelView.setOnClickListener { dialog.dismiss() }
        saveView.setOnClickListener {
            // Typed text is resolved on save, so text edited after a pick takes precedence when it
            // matches an entry.
            selectedInput = resolveTypedLanguageCode(inputDropdown, inputLanguages, selectedInput)
            selectedOutput = resolveTypedLanguageCode(outputDropdown, outputLanguages, selectedOutput)
            preferencesStore.prefs.edit().putString("input_language", selectedInput).apply()
            preferencesStore.prefs.edit().putString("output_language", selectedOutput).apply()
            refreshSummary()
            dialog.dismiss()
        }
        dialog.show()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun resolveTypedLanguageCode(
        dropdown: MaterialAutoCompleteTextView,
        languages: List<LanguageCatalogItem>,
        fallback: String,
    ): String {
        // Matching ignores case against the code, the English name and the display name. For
        // example, "english" matches an entry whose displayNameEn is "English". Blank or unmatched
        // text keeps the fallback.
        val typed = dropdown.text?.toString()?.trim().orEmpty()
        if (typed.isBlank()) {
            return fallback
        }
        return languages.firstOrNull {
            it.code.equals(typed, ignoreCase = true) ||
                it.displayNameEn.equals(typed, ignoreCase = true) ||
                LanguageResolver.displayName(it).equals(typed, ignoreCase = true)
        }?.code
            ?: fallback
    }

    fun setBusy(busy: Boolean) {
        isBusy = busy
        // Reapplies the action state with the current sign-in so that buttons reflect the new busy
        // flag immediately.
        applyActionState(store.loadSession() != null)
    }

    fun setDialogBusy(
        root: View,
        progressView: ProgressBar,
        errorView: TextView,
        busy: Boolean,
    ) {
        progressView.visibility = if (busy) View.VISIBLE else View.GONE
        // While busy, a blank error is hidden and a non-blank error keeps its visibility; when
        // busy ends, visibility is left unchanged.
        errorView.visibility =
            if (busy) {
                if (errorView.text.isNullOrBlank()) View.GONE else errorView.visibility
            } else {
                errorView.visibility
            }
        setEnabledRecursive(root, !busy)
    }

    private fun setEnabledRecursive(
        view: View,
        enabled: Boolean,
    ) {
        // Progress bars keep their enabled state; every other view in the tree is toggled.
        if (view !is ProgressBar) {
            view.isEnabled = enabled
        }
        if (view is android.view.ViewGroup) {
            for (index in 0 until view.childCount) {
                setEnabledRecursive(view.getChildAt(index), enabled)
            }
        }
    }

    private fun buildUpdateDialogMessage(release: AndroidLatestReleaseResponse): String {
        // Blank notes are dropped and the rest become bullet lines. For example, ["Fix", "",
        // "Faster"] gives "• Fix\n• Faster". If no notes remain, the empty-notes string is used.
        val notes =
            release.notes
                .filterNot(String::isBlank)
                .joinToString("\n") { "• $it" }
                .ifBlank { localizedString(R.string.dialog_update_notes_empty) }
        return localizedString(R.string.dialog_update_message, release.version, notes)
    }

    fun buildUserFacingError(
        error: Throwable,
        fallbackResId: Int,
    ): String {
        if (error is ApiException) {
            // Only these detail codes map to specific messages; any other error, including a
            // non-API error, gets the fallback resource.
            when (error.detail) {
                "AUTH_401_INVALID_CREDENTIALS" -> return localizedString(R.string.api_401_invalid_credentials)
                "AUTH_409_EMAIL_EXISTS" -> return localizedString(R.string.api_409_email_exists)
                "AUTH_409_DEVICE_CONFLICT" -> return localizedString(R.string.api_409_device_conflict)
                "AUTH_400_CAPTCHA_INVALID" -> return localizedString(R.string.api_400_captcha_invalid)
                "AUTH_400_CAPTCHA_REQUIRED" -> return localizedString(R.string.api_400_captcha_required)
                "AUTH_403_REGISTRATION_DISABLED" -> return localizedString(R.string.register_disabled)
                "AUTH_426_CLIENT_UPGRADE_REQUIRED" -> return localizedString(R.string.api_426_client_upgrade_required)
            }
        }
        return localizedString(fallbackResId)
    }

    fun localizedString(
        resId: Int,
        vararg args: Any?,
    ): String {
        // Each call builds a configuration context for the saved locale, so the text follows the
        // app language setting even if the activity's own resources use another locale.
        val locale = java.util.Locale.forLanguageTag(PreferencesStore(this).currentLocale().languageTag)
        val config =
            android.content.res
                .Configuration(resources.configuration)
        applyAppLocale(config, locale)
        return createConfigurationContext(config).resources.getString(resId, *args)
    }

    fun renderCaptcha(
        captchaImageView: ImageView,
        svgText: String,
    ) {
        // getFromString throws on markup it cannot parse, and nothing here catches that.
        val svg = SVG.getFromString(svgText)
        val picture = svg.renderToPicture()
        val drawable = PictureDrawable(picture)
        drawable.setBounds(
            0,
            0,
            picture.width.takeIf { it > 0 } ?: 180,
            picture.height.takeIf { it > 0 } ?: 68,
        )
        // A software layer is used because hardware-accelerated canvases before API 23 cannot draw
        // a Picture.
        captchaImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        captchaImageView.setImageDrawable(drawable)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognize the microphone request.
         */
        private const val REQUEST_RECORD_AUDIO = 1001
    }
}
