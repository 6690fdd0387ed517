/*
 * Exercises the crash path end to end. The uncaught-exception handler writes a pending report, and
 * the upload sends it to StubServer; the report is cleared only after the upload succeeds. JUnit
 * builds a fresh instance for each test, so each test gets its own StubServer, reporter and
 * stores, and the server is shut down after each one. Signing in goes through a device challenge,
 * a signed binding and then login.
 */
package app.crash

import app.integrity.AppIntegrityChecker
import app.log.Telemetry
import app.storage.AuthSessionStore
import app.storage.DeviceBinder
import app.storage.PreferencesStore
import kotlinx.coroutines.runBlocking
import network.NkbApiClient
import network.createHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreProvider
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val telemetry = Telemetry(app)
    private val store = AuthSessionStore(app)
    private val reporter = AppCrashReporter(app, telemetry, store)
    /**
     * The key store provider is in place before any test creates a device binding.
     */
    private val stub = StubServer().start().applySystemProperties().also { AndroidKeyStoreProvider.install() }
    private val api = NkbApiClient(createHttpClient(telemetry))
    private val binder = DeviceBinder(app, telemetry)

    @After
    fun stop() = stub.shutdown()

    /**
     * Calls the handler directly on the test thread instead of letting a thread die, so the report
     * is written before the next line runs.
     */
    private fun crash(error: Throwable) = CrashExceptionHandler(reporter).uncaughtException(Thread.currentThread(), error)

    // As the recovery screen's upload does: the stored report goes up, and is cleared only once accepted.
    private fun uploadPending() = runBlocking {
        val uploader = CrashReportStore(app, api, store, PreferencesStore(app), binder, AppIntegrityChecker(app), telemetry)
        // The !! sits inside runCatching, so a missing report yields null just as a failed upload
        // does; only a successful upload clears the stored one.
        runCatching { uploader.uploadCrashReport(reporter.reportStore.readPendingCrash()!!) }
            .onSuccess { reporter.clearStoredReport() }.getOrNull()
    }

    @Test
    fun uncaughtExceptionLeavesPendingReportThenReachesPreviousHandler() {
        var passedOn: Throwable? = null
        reporter.previousHandler = Thread.UncaughtExceptionHandler { _, error -> passedOn = error }
        // Startup state written before the crash supplies the report's launch entry and phase.
        reporter.reportStore.writeStartupState(ClientCrashStartupState("settings_activity", "settings_activity_onCreate", "t", false, 1))
        telemetry.logInfo("client.before_crash")
        val thrown = IllegalStateException("boom")
        // join waits for the thread's handler to finish, so the report is on disk when it is read
        // below.
        Thread { throw thrown }.apply { uncaughtExceptionHandler = CrashExceptionHandler(reporter); start(); join() }

        val report = reporter.reportStore.readPendingCrash()!!
        assertEquals("java.lang.IllegalStateException" to "boom", report.exceptionClass to report.message)
        assertTrue(report.stacktrace.startsWith("java.lang.IllegalStateException: boom"))
        // The log tail carries lines that were logged before the crash.
        assertTrue(report.clientLogTail!!.contains("client.before_crash"))
        assertEquals(listOf("settings_activity", "settings_activity_onCreate", app.packageName), listOf(report.launchEntry, report.launchPhase, report.processName))
        // The same exception object reaches the handler that was installed before.
        assertSame(thrown, passedOn)
    }

    @Test
    fun uploadSignedInWithProofThenSignedOutIsAcceptedAndClearsTheReport() {
        val userId = stub.addAccount("crash@example.test", "password1")
        runBlocking {
            val deviceId = store.getOrCreateDeviceId()
            // The challenge is requested with purpose login, and the binding built from it goes
            // with the login request.
            val binding = binder.createBinding(api.requestDeviceChallenge(deviceId, "login"), deviceId)
            val login = api.login("crash@example.test", "password1", deviceId, "Android device", binding)
            store.saveSession(login.userId, login.role, login.accessToken, login.refreshToken, login.expiresIn)
        }
        crash(RuntimeException("signed in"))
        // The answer carries the stored report's id, and it is marked authenticated because a
        // session was saved.
        assertEquals(reporter.reportStore.readPendingCrash()!!.reportId to true, uploadPending()!!.let { it.reportId to it.authenticated })
        assertNull(reporter.reportStore.readPendingCrash())

        // With the session cleared, the next upload goes out unauthenticated and is still
        // accepted.
        store.clearSession()
        crash(RuntimeException("signed out"))
        assertEquals(false, uploadPending()!!.authenticated)
        assertNull(reporter.reportStore.readPendingCrash())
        // StubServer keeps both uploads in order: the first with the account's id, the second with
        // no user.
        assertEquals(listOf(userId to true, null to false), stub.crashReports.map { it.userId to it.authenticated })
    }

    @Test
    fun failedUploadKeepsTheReport() {
        crash(RuntimeException("offline"))
        // Stopping the server makes the upload fail, and the report must survive for a later
        // attempt.
        stub.shutdown()
        assertNull(uploadPending())
        assertNotNull(reporter.reportStore.readPendingCrash())
    }
}
