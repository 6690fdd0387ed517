/*
 * Replaces the process-wide uncaught-exception handler with one that stores a crash report through
 * AppCrashReporter and then passes the crash on. It also exposes that reporter and a launch-phase
 * logger to the rest of the app. Everything depends on onCreate having run: before it the reporter
 * is null and log does nothing.
 */
package xyz.bridevel.ime

import android.app.Application
import app.crash.CrashExceptionHandler
import app.crash.AppCrashReporter
import app.log.Telemetry
import app.storage.AuthSessionStore

/**
 * The Application the manifest names. It installs the crash handler before any screen or the
 * keyboard starts, and the entry points record their launch phases through it.
 */
class NkbApplication : Application() {
    private var crashReporter: AppCrashReporter? = null

    override fun onCreate() {
        super.onCreate()
        crashReporter =
            AppCrashReporter(this, Telemetry(this), AuthSessionStore(this)).also { reporter ->
                // The previous handler is saved first, so the crash still reaches it after the report is stored.
                reporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler(CrashExceptionHandler(reporter))
                // Marked only once the new handler is in place.
                reporter.installed = true
            }
    }

    /**
     * Null until onCreate has run.
     */
    fun crashReporter(): AppCrashReporter? = crashReporter

    /** What the keyboard service reaches to record its launch phases. */
    fun appComponent(): NkbApplication = this

    /** Records the launch phase into the unfinished startup record, if there is one. */
    fun log(phase: String) {
        crashReporter?.recordStartupPhase(phase)
    }
}
