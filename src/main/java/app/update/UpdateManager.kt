/*
 * Checks a server for a newer Android release, caches the answer in preferences, and follows a
 * pending APK download until it is handed to the system installer. checkForUpdate and
 * refreshLatestRelease share the "last_update_check_at" and "cached_latest_release" keys, so a
 * fetch by either one holds the other to one remote fetch per local day. checkForUpdate,
 * installUpdate and getUpdateStatus all call dropStalePendingDownload first, so a pending download
 * that is no newer than the installed build is cleared before it is read. Newer-or-not is always
 * decided by versionCode, never by versionName.
 */
package app.update

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import app.storage.PreferencesStore
import okhttp3.Request.Builder as RequestBuilder
import network.AndroidLatestReleaseResponse
import network.NkbApiClient
import app.log.Telemetry
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

class UpdateManager(
    context: Context,
    val apiClient: NkbApiClient,
    val preferencesStore: PreferencesStore,
    val telemetry: Telemetry,
) {
    /**
     * The application context is kept instead of the caller's context, so an Activity passed to
     * the constructor is not held by this object.
     */
    val appContext: Context = context.applicationContext
    val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    companion object {
        // Sent as a header on latest-release requests; the header is skipped when blank.
        private const val PUBLIC_CONFIG_KEY = "YOUR_PUBLIC_CONFIG_KEY"

        /**
         * It lives in the companion object, so every UpdateManager instance shares one map, and
         * ConcurrentHashMap tolerates access from several threads.
         */
        val downloadJobs = ConcurrentHashMap<String, Job>()
        /**
         * SupervisorJob keeps one failed child coroutine from cancelling its siblings, and
         * Dispatchers.IO suits blocking file and network work.
         */
        val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Reads the file in DEFAULT_BUFFER_SIZE chunks, so a large APK is never held in memory
         * whole. It returns false for a missing path, a directory or a blank expected hash.
         */
        fun sha256Matches(file: File, expectedHex: String): Boolean {
            if (!file.exists() || !file.isFile) return false
            // The expected hash is trimmed and lowercased so that surrounding spaces or uppercase
            // hex still match the lowercase digest built below.
            val expected = expectedHex.trim().lowercase()
            if (expected.isBlank()) return false
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A read of 0 bytes does not end the stream; only a negative count marks the
                    // end.
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters,
            // and a byte of -1 formats as "ff".
            val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
            return actual == expected
        }
    }

    /**
     * Returns a release only when it is newer than the installed build. With force false and a
     * check already made today, it answers from the cache and makes no network call.
     */
    suspend fun checkForUpdate(source: String, force: Boolean): UpdateCheckResult {
        dropStalePendingDownload()
        val cachedRelease = preferencesStore.cachedLatestRelease()
        if (!force) {
            // A stored value of 0 or less counts as never checked, which makes the result stale.
            val lastCheckedAt = preferencesStore.prefs.getLong("last_update_check_at", 0L).takeIf { it > 0L }
            // The remote check runs at most once per local calendar day unless forced.
            val isStale = if (lastCheckedAt != null) {
                val zone = ZoneId.systemDefault()
                // For example, a last check at 23:50 and a call at 00:10 the next day fall on
                // different dates, so a fetch runs even though only 20 minutes have passed.
                Instant.ofEpochMilli(lastCheckedAt).atZone(zone).toLocalDate() !=
                    Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
            } else {
                true
            }
            if (!isStale) {
                // usedCache is true whenever a cached release exists, even when that release is
                // not newer, so release can be null while usedCache is true.
                return UpdateCheckResult(
                    release = cachedRelease?.takeIf(::isNewerThanInstalled),
                    checkedRemotely = false,
                    usedCache = cachedRelease != null,
                )
            }
        }

        // An exception thrown while building the request, running it, decoding it or saving it
        // lands in getOrElse, which reports the cached release instead.
        return runCatching {
            val request = RequestBuilder()
            request.url(apiClient.buildUrl("/downloads/android/latest.json"))
            if (!PUBLIC_CONFIG_KEY.isBlank()) {
                request.header("X-NKB-Public-Config-Key", PUBLIC_CONFIG_KEY)
            }
            request.method("GET", null)
            val latest: AndroidLatestReleaseResponse = apiClient.execute(request.build()) { body ->
                PreferencesStore.json.decodeFromString(AndroidLatestReleaseResponse.serializer(), body)
            }
            // The check time is written only after a successful decode, so a failed fetch leaves
            // the day open and the next non-forced call tries again.
            val checkedAt = System.currentTimeMillis()
            val checkEditor = preferencesStore.prefs.edit()
            if (checkedAt <= 0L) {
                checkEditor.remove("last_update_check_at")
            } else {
                checkEditor.putLong("last_update_check_at", checkedAt)
            }
            checkEditor.apply()
            // The whole response is stored as JSON, so throttled or failed checks and
            // getUpdateStatus can answer from it later.
            val releaseEditor = preferencesStore.prefs.edit()
            releaseEditor.putString(
                "cached_latest_release",
                PreferencesStore.json.encodeToString(AndroidLatestReleaseResponse.serializer(), latest),
            )
            releaseEditor.apply()
            telemetry.logInfo(
                event = "client.update_check_completed",
                extras = mapOf(
                    Pair("source", source),
                    Pair("checked_remotely", true),
                    Pair("release_version", latest.version),
                    Pair("release_version_code", latest.versionCode),
                    Pair("update_available", isNewerThanInstalled(latest)),
                ),
            )
            UpdateCheckResult(
                release = latest.takeIf(::isNewerThanInstalled),
                checkedRemotely = true,
            )
        }.getOrElse { throwable ->
            val message = throwable.message ?: throwable.javaClass.simpleName
            telemetry.logWarn(
                event = "client.update_check_failed",
                extras = mapOf(
                    Pair("source", source),
                    Pair("message_text", message),
                ),
            )
            UpdateCheckResult(
                release = cachedRelease?.takeIf(::isNewerThanInstalled),
                checkedRemotely = false,
                usedCache = cachedRelease != null,
                errorMessage = throwable.message,
            )
        }
    }

    /**
     * Unlike checkForUpdate, this lets request and decode exceptions reach the caller, returns
     * nothing, and saves the check time and the release in one editor.
     */
    suspend fun refreshLatestRelease(force: Boolean) = withContext(Dispatchers.IO) {
        val lastCheckedAt = preferencesStore.prefs.getLong("last_update_check_at", 0L).takeIf { it > 0L }
        val zone = ZoneId.systemDefault()
        val shouldRefresh = force || lastCheckedAt == null ||
            Instant.ofEpochMilli(lastCheckedAt).atZone(zone).toLocalDate() !=
            Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zone).toLocalDate()
        if (!shouldRefresh) return@withContext
        val request = RequestBuilder()
        request.url(apiClient.buildUrl("/downloads/android/latest.json"))
        if (!PUBLIC_CONFIG_KEY.isBlank()) {
            request.header("X-NKB-Public-Config-Key", PUBLIC_CONFIG_KEY)
        }
        request.method("GET", null)
        val payload: AndroidLatestReleaseResponse = apiClient.execute(request.build()) { body ->
            PreferencesStore.json.decodeFromString(AndroidLatestReleaseResponse.serializer(), body)
        }
        val editor = preferencesStore.prefs.edit()
        editor.putLong("last_update_check_at", System.currentTimeMillis())
        editor.putString(
            "cached_latest_release",
            PreferencesStore.json.encodeToString(AndroidLatestReleaseResponse.serializer(), payload),
        )
        editor.apply()
    }

    suspend fun dropStalePendingDownload() {
        // Nothing happens when no pending download is stored.
        val pending = preferencesStore.pendingDownload() ?: return
        val current = getInstalledVersion()
        // For example, a pending versionCode of 42 is dropped once the installed code is 42 or 43,
        // but kept while it is 41.
        if (current.versionCode >= pending.versionCode) {
            DeleteDownloadFilesJob(this, removeFromManager = false).run()
        }
    }

    fun getInstalledVersion(): InstalledVersion {
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode exists only from API 28. Older devices expose an int versionCode, which
        // is widened here so both paths compare the same way.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        return InstalledVersion(
            versionName = packageInfo.versionName.orEmpty(),
            versionCode = versionCode,
        )
    }

    fun isNewerThanInstalled(release: AndroidLatestReleaseResponse): Boolean {
        // The comparison is strict, so a release with the same versionCode as the installed build
        // is never offered.
        return release.versionCode > getInstalledVersion().versionCode
    }

    suspend fun installUpdate(activity: Activity): InstallUpdateResult {
        dropStalePendingDownload()
        // A download that is missing or not finished gives NO_READY_UPDATE before any file check.
        val pending = preferencesStore.pendingDownload() ?: return InstallUpdateResult.NO_READY_UPDATE
        if (!pending.downloadCompleted) {
            return InstallUpdateResult.NO_READY_UPDATE
        }
        val file = File(pending.filePath)
        // A missing file, or one whose SHA-256 no longer matches the release, is dropped.
        if (!file.exists() || !withContext(Dispatchers.IO) { sha256Matches(file, pending.sha256) }) {
            // Unlike the stale-download drop, this run passes removeFromManager = true.
            DeleteDownloadFilesJob(this, removeFromManager = true).run()
            return InstallUpdateResult.NO_READY_UPDATE
        }
        // Without the unknown-sources grant, installResumeRequested is saved as true and the user
        // is sent to this app's settings page for that grant; the flag is cleared below once the
        // grant is present.
        if (!appContext.packageManager.canRequestPackageInstalls()) {
            preferencesStore.setPendingDownload(pending.copy(installResumeRequested = true))
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${appContext.packageName}"),
                ),
            )
            return InstallUpdateResult.PERMISSION_REQUIRED
        }

        preferencesStore.setPendingDownload(pending.copy(installResumeRequested = false))
        // The authority must match a FileProvider declared as "<package>.fileprovider", and
        // getUriForFile throws when the file lies outside that provider's configured paths.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        telemetry.logInfo(
            event = "client.update_install_started",
            extras = mapOf(
                Pair("version", pending.version),
                Pair("version_code", pending.versionCode),
            ),
        )
        return InstallUpdateResult.OPENED_SYSTEM_INSTALLER
    }

    suspend fun getUpdateStatus(): UpdateStatusSnapshot {
        // Checks run in this order: no pending download, then a direct_http download in progress,
        // then a finished download, then a DownloadManager entry.
        dropStalePendingDownload()
        val current = getInstalledVersion()
        val currentName = current.versionName
        val pending = preferencesStore.pendingDownload()
        if (pending == null) {
            // With nothing pending, a cached release that is newer gives AVAILABLE; any other case
            // gives UP_TO_DATE.
            val cached = preferencesStore.cachedLatestRelease()?.takeIf(::isNewerThanInstalled)
            return if (cached != null) {
                UpdateStatusSnapshot(
                    kind = DownloadStatus.AVAILABLE,
                    currentVersionName = currentName,
                    currentVersionCode = current.versionCode,
                    release = cached,
                )
            } else {
                UpdateStatusSnapshot(
                    kind = DownloadStatus.UP_TO_DATE,
                    currentVersionName = currentName,
                    currentVersionCode = current.versionCode,
                )
            }
        }

        // Unfinished direct_http downloads are judged by their stored status string: "ready",
        // "failed", or anything else, which counts as downloading.
        if (pending.transport == "direct_http" && !pending.downloadCompleted) {
            return when (pending.status) {
                "ready" -> buildReadySnapshot(pending, currentName, current.versionCode)
                "failed" -> UpdateStatusSnapshot(
                    kind = DownloadStatus.FAILED,
                    currentVersionName = currentName,
                    currentVersionCode = current.versionCode,
                    release = pending.toUpdateRelease(),
                    message = pending.failureReason ?: "download_failed",
                )
                else -> {
                    // For example, 2,500,000 of 10,000,000 bytes gives 25, since integer division
                    // rounds down. An unknown or zero total gives a null percent.
                    val percent = pending.totalBytes
                        ?.takeIf { it > 0L }
                        ?.let { ((pending.downloadedBytes * 100L) / it).toInt() }
                    UpdateStatusSnapshot(
                        kind = DownloadStatus.DOWNLOADING,
                        currentVersionName = currentName,
                        currentVersionCode = current.versionCode,
                        progressPercent = percent,
                        release = pending.toUpdateRelease(),
                    )
                }
            }
        }

        if (pending.downloadCompleted) {
            // A finished download is reported as ready without re-hashing here; installUpdate
            // verifies the hash before launching.
            return buildReadySnapshot(pending, currentName, current.versionCode)
        }

        // A DownloadManager entry is checked, with the file's SHA-256, by DownloadStatusChecker.
        return withContext(Dispatchers.IO) {
            DownloadStatusChecker(this@UpdateManager, pending, currentName, current.versionCode).check()
        }
    }

    suspend fun startDownload(release: AndroidLatestReleaseResponse): UpdateStatusSnapshot =
        UpdateDownloadStarter(this, release).start()

    fun buildReadySnapshot(
        pending: PendingApkDownload,
        currentName: String,
        currentCode: Long,
    ) = UpdateStatusSnapshot(
        kind = if (appContext.packageManager.canRequestPackageInstalls()) {
            DownloadStatus.READY_TO_INSTALL
        } else {
            DownloadStatus.NEEDS_INSTALL_PERMISSION
        },
        currentVersionName = currentName,
        currentVersionCode = currentCode,
        release = pending.toUpdateRelease(),
    )

}
