/*
 * When a thread dies with an uncaught exception, gathers session, device, startup-state and log
 * details into one ClientCrashReport and writes it as JSON to the store's pending file under the
 * shared lock. It then logs the crash and passes it on to the handler that was set before. Every
 * input comes from the owning AppCrashReporter, so the owner must be fully built before this
 * handler is installed.
 */
package app.crash

import android.os.Build
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Stores a crash report for the next launch, then passes the crash on to the previous handler.
 */
class CrashExceptionHandler(private val owner: AppCrashReporter) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        throwable: Throwable,
    ) {
        val context = owner.appContext
        val reportStore = owner.reportStore
        val tokenStore = owner.tokenStore

        // Building and storing the report all sit inside runCatching, so a failure here is only
        // logged and the previous handler below is still called.
        runCatching {
            // session is null for a signed-out user. The report's user id, role and authenticated
            // flag (session != null) all follow from that.
            val session = tokenStore.loadSession()
            // A failing device-id lookup leaves installationId null; the report then carries
            // "android-unknown" in the first id field and null in the second.
            val installationId = runCatching { tokenStore.getOrCreateDeviceId() }.getOrNull()
            val startupState = reportStore.readStartupState()
            // The id is "crash_" followed by 32 hex digits from a random UUID with its dashes
            // removed.
            val reportId = "crash_${UUID.randomUUID().toString().replace("-", "")}"
            val capturedAt = Instant.now().toString()
            val packageName = context.packageName
            val launchPhase = startupState?.phase
            val exceptionClass = throwable.javaClass.name
            // take returns the whole string when it is shorter than the cap. The message is capped
            // at 512 characters and the stack trace at 24 000, which keeps the stored JSON
            // bounded.
            val exceptionMessage = throwable.message?.take(512)
            val stackTrace = Log.getStackTraceString(throwable).take(24000)

            val logsDir = File(context.filesDir, "logs")
            val latestLog = File(logsDir, "nkb-client.log")
            // Only the last 8000 characters of the current log are attached.
            val logTail =
                if (!latestLog.exists()) {
                    null
                } else {
                    // If the log cannot be read, the tail is null and the report is still written.
                    runCatching {
                        val text = latestLog.readText()
                        val length = text.length
                        // With 10 000 characters this is substring(2000), keeping the last 8000;
                        // with 3000 it is substring(0), keeping everything.
                        text.substring(length - (if (8000 > length) length else 8000))
                    }.getOrNull()
                }

            // orEmpty turns any null Build field into an empty string. SUPPORTED_ABIS is ordered
            // by preference, so the first entry is the primary ABI.
            val deviceInfo = ClientCrashDeviceInfo(
                sdkInt = Build.VERSION.SDK_INT,
                manufacturer = Build.MANUFACTURER.orEmpty(),
                brand = Build.BRAND.orEmpty(),
                model = Build.MODEL.orEmpty(),
                device = Build.DEVICE.orEmpty(),
                androidRelease = Build.VERSION.RELEASE.orEmpty(),
                abi = Build.SUPPORTED_ABIS?.firstOrNull().orEmpty(),
            )
            // The arguments are positional, so their order must follow ClientCrashReport's
            // constructor exactly. installationId fills two fields: the first has a fallback and
            // the second stays nullable.
            val report =
                ClientCrashReport(
                    reportId,
                    capturedAt,
                    packageName,
                    installationId ?: "android-unknown",
                    installationId,
                    session?.userId,
                    session?.role,
                    owner.currentProcessName(),
                    startupState?.entryPoint,
                    launchPhase,
                    thread.name,
                    exceptionClass,
                    exceptionMessage,
                    stackTrace,
                    session != null,
                    logTail,
                    deviceInfo,
                    startupState,
                )
            // Uses the same lock as CrashReportStore's readers, so a concurrent reader in this
            // process never sees a partly written report.
            synchronized(CrashReportStore.LOCK) {
                // mkdirs comes first because writeText does not create the crashes directory on a
                // first crash.
                reportStore.crashesDir.mkdirs()
                reportStore.pendingFile.writeText(
                    reportStore.json.encodeToString(ClientCrashReport.serializer(), report),
                )
            }
            // Logging runs only after the write, so if it throws, the report is already on disk
            // and onFailure only logs the error.
            Log.e(
                "NkbIme",
                "Crash captured report_id=$reportId phase=$launchPhase",
                throwable,
            )
            // The installation id may be null here when the device-id lookup failed above.
            owner.telemetry.logError(
                "client.crash_captured",
                throwable,
                installationId,
                extras = mapOf(
                    "report_id" to reportId,
                    "launch_phase" to launchPhase,
                    "exception_class" to exceptionClass,
                ),
            )
        }.onFailure { error ->
            Log.e("NkbIme", "Failed to persist crash report", error)
        }

        // This runs only after the report is written or the attempt has failed, so the earlier
        // handler goes last; when previousHandler is null nothing further happens.
        owner.previousHandler?.uncaughtException(thread, throwable)
    }
}
