/*
 * Exercises the update flow against a local stub release server: checking for a newer release,
 * downloading its APK with visible progress, waiting for the install permission, opening the
 * system installer, and dropping downloads that fail their checksum or are no longer newer. setUp
 * starts the stub and then wraps the HTTP client so that any response whose path ends in ".apk"
 * stalls after half its bytes until the latch is released. Tests that need a finished download
 * must count the latch down first. The download runs in the background while the test thread
 * waits, so status is read by polling through awaitStatus.
 */
package app.update

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import app.log.Telemetry
import app.storage.PreferencesStore
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import network.NkbApiClient
import okhttp3.OkHttpClient
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private lateinit var manager: UpdateManager
    // Holds the APK body half-way until opened, so the download can be seen in progress.
    private val gate = CountDownLatch(1)

    @Before
    fun setUp() {
        server = StubServer().start().applySystemProperties()
        // The release body is 400,000 bytes of repeating byte values, large enough that the hold
        // at 200,000 bytes leaves the download plainly in progress.
        server.latestRelease = StubServer.Release("0.4.18", 38, ByteArray(400_000) { it.toByte() }, listOf("更稳定"), false)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            val body = response.body
            // Only APK bodies are throttled, so release checks and other calls pass through and
            // are never held by the latch.
            if (body == null || !chain.request().url.encodedPath.endsWith(".apk")) return@addInterceptor response
            var sent = 0L
            val held = object : ForwardingSource(body.source()) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    // Once at least half of the declared length has been passed on, every further
                    // read blocks on the latch. With a 400,000-byte body that is from 200,000
                    // bytes on. A read already under way can carry the count past the half mark
                    // before the next call blocks.
                    if (sent >= body.contentLength() / 2) gate.await()
                    // Only positive counts are added, so the -1 returned at end of stream never
                    // lowers the tally.
                    return super.read(sink, byteCount).also { if (it > 0) sent += it }
                }
            }
            // The held source is rewrapped with the original content type and length, so the
            // reader still sees the full size and can turn bytes read into a percentage.
            response.newBuilder().body(held.buffer().asResponseBody(body.contentType(), body.contentLength())).build()
        }.build()
        manager = UpdateManager(app, NkbApiClient(client), PreferencesStore(app), Telemetry(app))
    }

    @After
    fun tearDown() {
        // Opening the latch before shutdown lets a download still held mid-body finish reading
        // instead of staying blocked after the test.
        gate.countDown()
        server.shutdown()
    }

    /**
     * Polls up to 500 times at 20 ms intervals, about ten seconds, and returns the first snapshot
     * the predicate accepts. If none is accepted, it fails with an AssertionError.
     */
    private fun awaitStatus(done: (UpdateStatusSnapshot) -> Boolean): UpdateStatusSnapshot {
        repeat(500) {
            val status = runBlocking { manager.getUpdateStatus() }
            if (done(status)) return status
            Thread.sleep(20)
        }
        throw AssertionError("status not reached")
    }

    @Test
    fun newerReleaseIsFoundOncePerDayUnlessForced() = runBlocking {
        // The first non-forced check goes to the server and finds version code 38.
        val first = manager.checkForUpdate("test", false)
        assertTrue(first.checkedRemotely)
        assertEquals(38L, first.release?.versionCode)
        assertEquals(DownloadStatus.AVAILABLE, manager.getUpdateStatus().kind)
        // A newer release is published, but a second non-forced check on the same day answers from
        // the earlier result without going remote. Only the forced check sees 0.4.19.
        server.latestRelease = StubServer.Release("0.4.19", 39, ByteArray(16), emptyList(), false)
        val second = manager.checkForUpdate("test", false)
        assertFalse(second.checkedRemotely)
        assertEquals("0.4.18", second.release?.version)
        assertEquals("0.4.19", manager.checkForUpdate("test", true).release?.version)
    }

    @Test
    fun downloadWithProgressThenInstallAfterPermission() = runBlocking {
        val release = manager.checkForUpdate("test", true).release!!
        // startDownload returns at once with DOWNLOADING while the body is still being read.
        assertEquals(DownloadStatus.DOWNLOADING, manager.startDownload(release).kind)
        // Any progress above zero while the latch is still closed shows the snapshot was taken
        // mid-download.
        val midway = awaitStatus { (it.progressPercent ?: 0) > 0 }
        assertEquals(DownloadStatus.DOWNLOADING, midway.kind)
        gate.countDown()
        // Without the install permission a finished download waits for it.
        assertEquals(DownloadStatus.NEEDS_INSTALL_PERMISSION, awaitStatus { it.kind != DownloadStatus.DOWNLOADING }.kind)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without the permission, installing opens the unknown-sources settings screen for the
        // app's package and flags the pending download so that install can resume later.
        assertEquals(InstallUpdateResult.PERMISSION_REQUIRED, manager.installUpdate(activity))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:xyz.bridevel.ime", settings.dataString)
        assertTrue(manager.preferencesStore.pendingDownload()!!.installResumeRequested)

        // Granting the permission on the shadow package manager is enough for the next status read
        // to report READY_TO_INSTALL without downloading again.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(DownloadStatus.READY_TO_INSTALL, manager.getUpdateStatus().kind)
        assertEquals(InstallUpdateResult.OPENED_SYSTEM_INSTALLER, manager.installUpdate(activity))
        // The installer intent views the APK through the app's file provider, and the file is
        // named after the release version.
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("xyz.bridevel.ime.fileprovider", installer.data?.authority)
        assertTrue(installer.data.toString().endsWith("NoKeyBoard-0.4.18.apk"))
    }

    @Test
    fun checksumMismatchFailsAndStalePendingDownloadsAreDropped() = runBlocking {
        // The latch is opened first so the download runs straight through to its checksum check.
        gate.countDown()
        val release = manager.checkForUpdate("test", true).release!!
        // Replacing the release's digest makes the finished body fail verification, which is
        // reported as sha256_mismatch.
        manager.startDownload(release.copy(sha256 = "0".repeat(64)))
        val failed = awaitStatus { it.kind != DownloadStatus.DOWNLOADING }
        assertEquals(DownloadStatus.FAILED, failed.kind)
        assertEquals("sha256_mismatch", failed.message)
        val path = manager.preferencesStore.pendingDownload()!!.filePath
        // Both the final file and its .part companion are removed on failure. The pending record
        // stays, so its path can still be read here.
        assertFalse(File(path).exists() || File("$path.part").exists())

        // A finished DownloadManager file that fails the check, or a download the installed
        // version already has, is dropped with its record.
        File(path).writeText("not the release")
        val pending = manager.preferencesStore.pendingDownload()!!
        // Download id 7 and the download_manager transport send the status read down the
        // DownloadManager path instead of the in-app download.
        manager.preferencesStore.setPendingDownload(pending.copy(downloadId = 7L, transport = "download_manager", status = "downloading"))
        assertEquals(DownloadStatus.FAILED, manager.getUpdateStatus().kind)
        assertNull(manager.preferencesStore.pendingDownload())
        assertFalse(File(path).exists())
        // A finished download whose file no longer matches the release is not installed.
        File(path).writeText("not the release")
        manager.preferencesStore.setPendingDownload(pending.copy(downloadCompleted = true))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(InstallUpdateResult.NO_READY_UPDATE, manager.installUpdate(activity))
        assertNull(manager.preferencesStore.pendingDownload())
        // Version code 37 is one below the checked release's 38, so the status read drops the
        // record and reports the cached release as AVAILABLE.
        manager.preferencesStore.setPendingDownload(pending.copy(versionCode = 37L, downloadCompleted = true))
        assertEquals(DownloadStatus.AVAILABLE, manager.getUpdateStatus().kind)
        assertNull(manager.preferencesStore.pendingDownload())
        // Offline, after a stale check and with such a download pending, the check falls back to the cache.
        manager.preferencesStore.setPendingDownload(pending.copy(versionCode = 37L, downloadCompleted = true))
        // A last-check time of 1 ms after the epoch makes the cached check stale, so the next
        // non-forced check tries the network.
        manager.preferencesStore.prefs.edit().putLong("last_update_check_at", 1L).apply()
        // With the stub shut down, the remote attempt fails.
        server.shutdown()
        val offline = manager.checkForUpdate("test", false)
        // The failed remote attempt shows up in usedCache and errorMessage, while the release
        // still comes from the cache.
        assertTrue(offline.usedCache && !offline.checkedRemotely && offline.errorMessage != null)
        assertEquals("0.4.18", offline.release?.version)
    }
}
