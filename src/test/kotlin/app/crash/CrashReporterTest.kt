package app.crash

import app.log.Telemetry
import app.storage.AuthSessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telemetry = Telemetry(app)
    private val reporter = CrashReporter2(app, telemetry, AuthSessionStore(app))

    @Test
    fun uncaughtExceptionLeavesPendingReportThenReachesPreviousHandler() {
        var passedOn: Throwable? = null
        reporter.previousHandler = Thread.UncaughtExceptionHandler { _, error -> passedOn = error }
        reporter.reportStore.writeStartupState(ClientCrashStartupState("settings_activity", "settings_activity_onCreate", "t", false, 1))
        telemetry.logInfo("client.before_crash")
        val thrown = IllegalStateException("boom")
        Thread { throw thrown }.apply { uncaughtExceptionHandler = CrashExceptionHandler(reporter); start(); join() }

        val report = reporter.reportStore.readPendingCrash()!!
        assertEquals("java.lang.IllegalStateException" to "boom", report.exceptionClass to report.message)
        assertTrue(report.stacktrace.startsWith("java.lang.IllegalStateException: boom"))
        assertTrue(report.clientLogTail!!.contains("client.before_crash"))
        assertEquals(listOf("settings_activity", "settings_activity_onCreate", app.packageName), listOf(report.launchEntry, report.launchPhase, report.processName))
        assertSame(thrown, passedOn)
    }
}
