/*
 * The two constructors make two kinds of instance. One knows the crash files and the JSON format
 * and reads and writes the pending report and the startup state. The other knows the network
 * services and signs and uploads a report. All file access goes through the companion LOCK, which
 * CrashExceptionHandler takes too. An upload first tries the stored session with a signed request,
 * then falls back to an anonymous post.
 */
package app.crash

import android.content.Context
import app.network.ApiJson
import app.network.IntegrityInfo
import network.NkbApiClient
import app.network.SignedRequest
import network.requestProofPolicyFrom
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PreferencesStore
import app.log.Telemetry
import app.integrity.AppIntegrityChecker
import kotlinx.serialization.json.Json
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Keeps the pending crash report and startup state on disk, and uploads reports.
 */
class CrashReportStore {
    /**
     * private set means only the constructors assign these lateinit fields. Each instance sets one
     * group and leaves the other unset.
     */
    lateinit var crashesDir: File
        private set
    lateinit var exportDir: File
        private set
    lateinit var pendingFile: File
        private set
    lateinit var startupStateFile: File
        private set
    lateinit var logsDir: File
        private set
    lateinit var json: Json
        private set

    lateinit var apiClient: NkbApiClient
        private set
    lateinit var sessionStore: AuthSessionStore
        private set
    lateinit var preferences: PreferencesStore
        private set
    lateinit var deviceBinder: DeviceBinder
        private set
    lateinit var integrityChecker: AppIntegrityChecker
        private set
    lateinit var telemetry: Telemetry
        private set

    /**
     * Sets only the file locations and json; apiClient and the other services stay uninitialized,
     * and reading them throws UninitializedPropertyAccessException.
     */
    constructor(context: Context) {
        val applicationContext = context.applicationContext
        // Crash files live under filesDir, so a report survives until the next launch; exports go
        // to cacheDir, which the system may clear.
        crashesDir = File(applicationContext.filesDir, "crashes")
        exportDir = File(applicationContext.cacheDir, "crash-exports")
        pendingFile = File(crashesDir, "pending-crash.json")
        startupStateFile = File(crashesDir, "startup-state.json")
        logsDir = File(applicationContext.filesDir, "logs")
        // Files written with this Json leave out null fields and still decode when they hold keys
        // this build does not know. encodeDefaults keeps default-valued fields in the file.
        json =
            Json {
                ignoreUnknownKeys = true
                explicitNulls = false
                encodeDefaults = true
            }
    }

    /**
     * Sets only the services; crashesDir, pendingFile, startupStateFile and json stay uninitialized, so
     * the file methods cannot be used on this instance.
     */
    constructor(
        context: Context,
        apiClient: NkbApiClient,
        sessionStore: AuthSessionStore,
        preferences: PreferencesStore,
        deviceBinder: DeviceBinder,
        integrityChecker: AppIntegrityChecker,
        telemetry: Telemetry,
    ) {
        this.apiClient = apiClient
        this.sessionStore = sessionStore
        this.preferences = preferences
        this.deviceBinder = deviceBinder
        this.integrityChecker = integrityChecker
        this.telemetry = telemetry
    }

    /**
     * Signs a request, fetching a proof challenge first when the proof mode requires one.
     */
    suspend fun buildSignedRequest(
        accessToken: String,
        method: String,
        path: String,
        body: String,
        integrityInfo: IntegrityInfo,
    ): SignedRequest {
        // The device id comes from the session store on every call, not from the caller.
        val deviceId = sessionStore.getOrCreateDeviceId()
        // The policy is rebuilt from preferences on every call. When the challenge flag was never
        // stored, it counts as supported.
        val proof =
            requestProofPolicyFrom(
                preferences.supportedRequestProofVersions(),
                preferences.preferredRequestProofVersion(),
                preferences.prefs.getBoolean("request_proof_challenge_supported", true),
            )
        // Mode "1" falls back to "2" when challenges are unsupported: ("1", true) fetches a
        // challenge, while ("1", false) and any other mode sign directly.
        val useChallenge = (if (proof.selectVersion() == "1" && !proof.challengeSupported) "2" else proof.selectVersion()) == "1"
        if (!useChallenge) {
            return deviceBinder.signRequestV2(deviceId, method, path, accessToken, body)
        }
        // The challenge request carries the same integrity headers that the signed upload sends.
        val challenge = apiClient.requestProofChallenge(accessToken, deviceId, integrityInfo)
        return deviceBinder.signRequestV1(challenge, deviceId, method, path, accessToken, body)
    }

    fun readPendingCrash(): ClientCrashReport? =
        synchronized(LOCK) {
            // A missing file gives null, and so does a file that cannot be read or parsed, so a
            // corrupt report is dropped rather than thrown.
            if (!pendingFile.exists()) return@synchronized null
            runCatching {
                json.decodeFromString(ClientCrashReport.serializer(), pendingFile.readText())
            }.getOrNull()
        }

    /**
     * This follows the same rule as readPendingCrash: a missing, unreadable or unparsable file
     * gives null.
     */
    fun readStartupState(): ClientCrashStartupState? =
        synchronized(LOCK) {
            if (!startupStateFile.exists()) return@synchronized null
            runCatching {
                json.decodeFromString(ClientCrashStartupState.serializer(), startupStateFile.readText())
            }.getOrNull()
        }

    /**
     * Uploads with the stored session when it is still valid; otherwise, or when that fails,
     * uploads anonymously.
     */
    suspend fun uploadCrashReport(report: ClientCrashReport): ClientCrashUploadResult {
        // The body is encoded with ApiJson.json, since this instance's json is unset. The same
        // string is both signed and sent, so the signature covers exactly the bytes posted.
        val body = ApiJson.json.encodeToString(ClientCrashReport.serializer(), report)
        val session = sessionStore.loadSession()
        // The token must stay valid for another 15 s, so it cannot expire during the challenge and
        // the send.
        if (session != null && session.isAccessTokenValidFor(15_000L)) {
            // A failing integrity check does not block the upload: the request then reports
            // integrity "unknown" and an empty risk-signal list.
            val integrityInfo =
                runCatching { integrityChecker.check().toClientSecurityHeaders() }
                    .getOrElse { IntegrityInfo("unknown", "") }
            val result =
                runCatching {
                    val accessToken = session.accessToken
                    val deviceId = session.deviceId
                    val signedRequest =
                        buildSignedRequest(accessToken, "POST", "/v1/client-crash-reports", body, integrityInfo)
                    apiClient.sendCrashReport(body, accessToken, deviceId, integrityInfo, signedRequest)
                }
            val response = result.getOrNull()
            if (response != null) {
                telemetry.logInfo(
                    "client.crash_upload_succeeded",
                    session.deviceId,
                    extras = mapOf("mode" to "authenticated", "report_id" to (response.reportId ?: report.reportId)),
                )
                // The server's report id wins, and the locally generated id is used only when the
                // response has none.
                return ClientCrashUploadResult(response.accepted, response.authenticated, response.reportId ?: report.reportId)
            }
            val error = result.exceptionOrNull()
            // A null response with no error cannot come out of runCatching here, so every failed
            // attempt is logged.
            if (error != null) {
                telemetry.logWarn(
                    "client.crash_upload_authenticated_failed",
                    session.deviceId,
                    extras = mapOf("message_text" to (error.message ?: error.javaClass.simpleName)),
                )
            }
        }
        // This runs when there is no usable session or the authenticated attempt failed; errors
        // here propagate to the caller.
        val response = apiClient.sendCrashReport(body, null, null, null, null)
        // The anonymous success is logged under the report's own device id, since no session is
        // used.
        telemetry.logInfo(
            "client.crash_upload_succeeded",
            report.deviceId,
            extras = mapOf("mode" to "anonymous", "report_id" to (response.reportId ?: report.reportId)),
        )
        return ClientCrashUploadResult(response.accepted, response.authenticated, response.reportId ?: report.reportId)
    }

    fun writeStartupState(state: ClientCrashStartupState) =
        synchronized(LOCK) {
            // The directory may not exist yet on first use, and writeText does not create parent
            // directories.
            crashesDir.mkdirs()
            startupStateFile.writeText(json.encodeToString(ClientCrashStartupState.serializer(), state))
        }

    companion object {
        /**
         * Guards every read and write of pendingFile and startupStateFile in this process, including
         * the write in CrashExceptionHandler, so a reader never sees a half-written file.
         */
        @JvmField
        val LOCK =
            Any()

        /**
         * name is the entry path inside the archive. Adding the same name twice makes putNextEntry
         * throw ZipException.
         */
        @JvmStatic
        fun addFileToZip(
            stream: ZipOutputStream,
            file: File,
            name: String,
        ) {
            // The caller owns the stream and must close it; use closes the file's input stream
            // even if copying fails, but closeEntry is then skipped.
            stream.putNextEntry(ZipEntry(name))
            file.inputStream().use { input ->
                input.copyTo(stream)
            }
            stream.closeEntry()
        }
    }
}
