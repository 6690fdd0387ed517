/*
 * Checks that the app's stores keep their data across instances: each assertion reads through a
 * newly made store, so nothing can come from an in-memory copy. It covers the auth session and
 * device id, user preferences including a pending APK download, and the file-backed pending voice
 * turn with its recording-ended and upload flags.
 */
package app.storage

import app.update.PendingApkDownload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun authSessionComesBackInANewStoreAndLogoutKeepsTheDeviceId() {
        val deviceId = AuthSessionStore(app).getOrCreateDeviceId()
        // A device id is android- followed by 32 lower-case hex digits.
        assertTrue(deviceId.matches(Regex("android-[0-9a-f]{32}")))
        AuthSessionStore(app).saveSession("u1", "user", "access", "refresh", expiresInSeconds = 3600)

        val session = AuthSessionStore(app).loadSession()!!
        assertEquals(listOf("u1", "user", deviceId, "access", "refresh"),
            listOf(session.userId, session.role, session.deviceId, session.accessToken, session.refreshToken))
        // The session expires in 3,600 s: a 60,000 ms margin still fits, while a 3,600,000 ms
        // margin, the whole lifetime, does not.
        assertTrue(session.isAccessTokenValidFor(60_000L))
        assertTrue(!session.isAccessTokenValidFor(3_600_000L))

        AuthSessionStore(app).clearSession()
        assertNull(AuthSessionStore(app).loadSession())
        // Clearing the session leaves the device id, so the same id comes back after logout.
        assertEquals(deviceId, AuthSessionStore(app).getOrCreateDeviceId())
    }

    @Test
    fun preferencesComeBackInANewStore() {
        // A fresh store defaults to the system locale and has no saved proof versions.
        assertEquals(AppLocale.SYSTEM, PreferencesStore(app).currentLocale())
        assertNull(PreferencesStore(app).supportedRequestProofVersions())
        val store = PreferencesStore(app)
        // Written straight into the preferences under the keys that currentLocale and
        // inputLanguage read.
        store.prefs.edit().putString("app_locale", AppLocale.EN.id).putString("input_language", "zh").apply()
        store.saveRequestProofVersions(listOf("1", "2"))
        val download = PendingApkDownload(7L, "0.4.18", 38L, "https://x/a.apk", "ab", "2026-01-01", filePath = "/f.apk")
        store.setPendingDownload(download)

        val again = PreferencesStore(app)
        assertEquals(AppLocale.EN, again.currentLocale())
        assertEquals("zh", again.inputLanguage())
        assertEquals(listOf("1", "2"), again.supportedRequestProofVersions())
        // The pending download comes back equal field for field, and setting null removes it.
        assertEquals(download, again.pendingDownload())
        again.setPendingDownload(null)
        assertNull(PreferencesStore(app).pendingDownload())
    }

    @Test
    fun pendingTurnComesBackInANewStoreAndMarkPendingClearsTheUpload() {
        val dir = File(app.filesDir, "pending-turn")
        // uploadStartedAtMillis starts at 5 so that markPending can be seen clearing it.
        val metadata = PendingTurnMetadata("t1", 1L, 1L, 16000, "GOOD", recordingEnded = false, uploadStartedAtMillis = 5L)
        PendingTurnStore(dir).writeMetadata(metadata)
        PendingTurnStore(dir).appendAudio(byteArrayOf(1, 2))
        PendingTurnStore(dir).markRecordingEnded()
        PendingTurnStore(dir).markPending()

        val read = PendingTurnStore(dir).readMetadata()!!
        // lastUpdatedAtMillis is taken from the read copy because the writes move it; apart from
        // that and the two flags, everything must match.
        assertEquals(metadata.copy(lastUpdatedAtMillis = read.lastUpdatedAtMillis, recordingEnded = true, uploadStartedAtMillis = null), read)
        assertEquals(2L, PendingTurnStore(dir).audioFile.length())
        // Audio appended after the end takes the recording up again.
        PendingTurnStore(dir).appendAudio(byteArrayOf(3))
        assertFalse(PendingTurnStore(dir).readMetadata()!!.recordingEnded)
        PendingTurnStore(dir).clear()
        // clear removes the metadata, so a new store reads null.
        assertNull(PendingTurnStore(dir).readMetadata())
    }
}
