/*
 * Holds the shared pieces of crash capture: the application context, a file-backed
 * CrashReportStore, the token store, telemetry and the handler that was installed before.
 * CrashExceptionHandler reads all of these through its owner. recordStartupPhase updates the
 * startup state on disk, so a later crash report can say how far launch got.
 */
package app.crash

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import app.storage.AuthSessionStore
import app.log.Telemetry

class AppCrashReporter(context: Context, val telemetry: Telemetry, val tokenStore: AuthSessionStore) {
    val appContext = context.applicationContext
    /**
     * This store is built with the file-only constructor, so only its file methods and json may be
     * used; its service members are never set.
     */
    val reportStore = CrashReportStore(appContext)
    @Volatile var installed = false
    /**
     * CrashExceptionHandler calls this handler last, after its own report is stored.
     */
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    fun clearStoredReport() {
        // Uses CrashReportStore.LOCK so the delete cannot interleave with other code holding that
        // lock.
        synchronized(CrashReportStore.LOCK) {
            if (reportStore.pendingFile.exists()) {
                reportStore.pendingFile.delete()
            }
        }
    }

    fun recordStartupPhase(phase: String) {
        val startupState = reportStore.readStartupState() ?: return
        // Completed startup state keeps its phase, and a missing state makes this a no-op.
        if (startupState.completed) {
            return
        }
        reportStore.writeStartupState(
            startupState.copy(
                phase = phase,
            ),
        )
    }

    fun currentProcessName(): String {
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            // Below API 28, scan running processes for this pid; no match gives an empty name.
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val myPid = Process.myPid()
            // firstOrNull stops at the first process whose pid matches. A missing service or an
            // empty list also ends in an empty string.
            activityManager?.runningAppProcesses?.firstOrNull { it.pid == myPid }?.processName.orEmpty()
        }
        // Fall back to the package name when no process name is known.
        return processName.ifBlank { appContext.packageName }
    }

}
