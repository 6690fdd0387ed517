/*
 * Replays a settings start that crashed or never finished, then checks the recovery screen the
 * next launch opens. The checks cover summary and status texts and what Upload, Export, Continue
 * and Clear do to the pending report, the startup state, a saved session and a pending turn file.
 * previousRun writes state through the same AppCrashReporter the app uses, and recovery() launches
 * until the recovery summary exists.
 */
package xyz.bridevel.ime.settings

import android.content.Intent
import android.net.Uri
import android.view.View
import app.crash.ClientCrashStartupState
import app.crash.CrashExceptionHandler
import app.crash.AppCrashReporter
import app.log.Telemetry
import app.storage.AuthSessionStore
import java.io.File
import java.time.Instant
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.bridevel.ime.R

class CrashRecoveryTest : SettingsTestBase() {
    /**
     * Lazy, so it is built inside a test rather than at construction.
     */
    private val reporter by lazy { AppCrashReporter(app, Telemetry(app), AuthSessionStore(app)) }

    /** An unfinished start of the settings screen, then (with [crash]) an uncaught exception during it. */
    private fun previousRun(crash: Boolean) {
        // Records the start of settings_activity_onCreate at the current time.
        reporter.reportStore.writeStartupState(ClientCrashStartupState("settings_activity", "settings_activity_onCreate", Instant.now().toString(), false, 1))
        if (crash) {
            reporter.previousHandler = Thread.UncaughtExceptionHandler { _, _ -> }
            // Throws on a thread of its own with CrashExceptionHandler as its handler; join()
            // waits until the handler has run before the test reads the report.
            Thread { throw IllegalStateException("boom") }.apply { uncaughtExceptionHandler = CrashExceptionHandler(reporter); start(); join() }
        }
    }

    private fun recovery() = launch { findViewById<View>(R.id.crash_recovery_summary) != null }

    private fun enabled(id: Int) = activity.findViewById<View>(id).isEnabled

    @Test
    fun afterACrashTheReportIsUploaded() {
        previousRun(crash = true)
        val a = recovery()
        val reportId = reporter.reportStore.readPendingCrash()!!.reportId
        // Summary: the exception class and the step it interrupted, then the message.
        assertEquals("IllegalStateException during settings_activity_onCreate\nboom", a.text(R.id.crash_recovery_summary))
        assertEquals(str(R.string.crash_recovery_ready_state), a.text(R.id.crash_recovery_status))
        assertTrue(enabled(R.id.crash_recovery_upload))

        click(R.id.crash_recovery_upload)
        // The uploading status shows at once, and Continue stays off while the upload runs.
        assertEquals(str(R.string.crash_uploading), a.text(R.id.crash_recovery_status))
        assertFalse(enabled(R.id.crash_recovery_continue))
        settle { a.text(R.id.crash_recovery_status) == str(R.string.client_crash_upload_success) }
        // Exactly one report reached the server, with the id the store held; afterwards the store
        // is empty and Upload is off.
        assertEquals(reportId, server.crashReports.single().reportId)
        assertNull(reporter.reportStore.readPendingCrash())
        assertFalse(enabled(R.id.crash_recovery_upload))
        assertTrue(enabled(R.id.crash_recovery_continue))
    }

    @Test
    fun aFailedUploadKeepsTheReport() {
        previousRun(crash = true)
        val a = recovery()
        // Shut down after the screen opened, so only the upload fails.
        server.shutdown()
        click(R.id.crash_recovery_upload)
        settle { a.text(R.id.crash_recovery_status) == str(R.string.client_crash_upload_failed) }
        // The report stays for a later try, and Upload stays on.
        assertNotNull(reporter.reportStore.readPendingCrash())
        assertTrue(enabled(R.id.crash_recovery_upload))
    }

    @Test
    fun anUnfinishedStartOpensRecoveryWithNothingToUpload() {
        previousRun(crash = false)
        val a = recovery()
        assertEquals("Previous startup did not finish.\nsettings_activity_onCreate", a.text(R.id.crash_recovery_summary))
        // The recovery refresh reads the crash store: with no report, Upload is off.
        assertFalse(enabled(R.id.crash_recovery_upload))
        click(R.id.crash_recovery_export)
        // With no report there is nothing to export, so Export fails.
        assertEquals(str(R.string.crash_export_failed), a.text(R.id.crash_recovery_status))
    }

    @Test
    fun exportSharesAZipThroughTheChooserAndContinueOpensTheMainScreen() {
        previousRun(crash = true)
        val a = recovery()
        val reportId = reporter.reportStore.readPendingCrash()!!.reportId
        click(R.id.crash_recovery_export)
        assertEquals(str(R.string.crash_exported), a.text(R.id.crash_recovery_status))
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/zip", send.type)
        // The share carries the zip through the app's FileProvider authority.
        assertEquals("xyz.bridevel.ime.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // The zip lies in cacheDir/crash-exports, named after the report id.
        val zip = File(app.cacheDir, "crash-exports/nkb-crash-$reportId.zip")
        val entries = ZipFile(zip).use { file -> file.entries().toList().map { it.name } }
        assertTrue(entries.containsAll(listOf("pending-crash.json", "startup-state.json")))

        click(R.id.crash_recovery_continue)
        // Continue opens the main settings screen and waits for its client config and update
        // snapshot.
        settle { a.findViewById<View>(R.id.settings_auth_state) != null && a.clientConfig.ok && a.latestUpdateSnapshot != null }
        // Continue keeps the report, so the next start opens recovery again.
        assertNotNull(reporter.reportStore.readPendingCrash())
    }

    @Test
    fun clearRemovesTheLocalState() {
        previousRun(crash = true)
        AuthSessionStore(app).saveSession("usr_1", "user", "access", "refresh", 3600)
        // An empty pending-turn file that Clear must also remove.
        val turn = File(app.filesDir, "pending-turn/current-turn.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        val a = recovery()
        click(R.id.crash_recovery_clear)
        assertEquals(str(R.string.crash_local_state_cleared), a.text(R.id.crash_recovery_status))
        assertNull(reporter.reportStore.readPendingCrash())
        assertFalse(reporter.reportStore.startupStateFile.exists())
        assertFalse(turn.exists())
        assertNull(AuthSessionStore(app).loadSession())
        // Clearing the session also broadcasts logout.
        assertEquals("logout", lastBroadcastEvent())
    }
}
