/*
 * Wraps one private SharedPreferences file, reading plain string settings and storing the cached
 * release and the pending APK download as JSON text. Both JSON records share one Json instance,
 * and writes go through apply, so they are queued rather than waited on.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.update.PendingApkDownload
import kotlinx.serialization.json.Json
import network.AndroidLatestReleaseResponse

/**
 * The app's settings: UI locale, default voice languages, the cached request-proof policy, the
 * latest release seen and the pending APK download. Other keys are read and written through
 * [prefs] directly.
 */
class PreferencesStore(context: Context) {
    /**
     * Uses the application context, so the store keeps no reference to the Context passed in.
     */
    val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("nkb_prefs", Context.MODE_PRIVATE)

    fun currentLocale(): AppLocale = AppLocale.fromId(prefs.getString("app_locale", null))

    fun inputLanguage(): String? = prefs.getString("input_language", null)

    fun outputLanguage(): String? = prefs.getString("output_language", null)

    // Null until a policy has been cached.
    fun supportedRequestProofVersions(): List<String>? =
        prefs.getString("request_proof_versions", null)?.split(',')?.filter { it.isNotBlank() }

    fun preferredRequestProofVersion(): String? = prefs.getString("request_proof_preferred_version", null)

    fun saveRequestProofVersions(versions: List<String>) {
        // Stored as one comma-joined string, so ["v1","v2"] becomes "v1,v2". The reader splits on
        // commas and drops blank parts, so an empty list reads back as empty, not null.
        prefs.edit().putString("request_proof_versions", versions.joinToString(",")).apply()
    }

    // A record that no longer parses counts as absent.
    fun cachedLatestRelease(): AndroidLatestReleaseResponse? =
        prefs.getString("cached_latest_release", null)?.let { text ->
            runCatching { json.decodeFromString(AndroidLatestReleaseResponse.serializer(), text) }.getOrNull()
        }

    fun pendingDownload(): PendingApkDownload? =
        prefs.getString("pending_apk_download", null)?.let { text ->
            runCatching { json.decodeFromString(PendingApkDownload.serializer(), text) }.getOrNull()
        }

    // Null clears the record.
    fun setPendingDownload(download: PendingApkDownload?) {
        val editor = prefs.edit()
        if (download == null) {
            editor.remove("pending_apk_download")
        } else {
            editor.putString("pending_apk_download", json.encodeToString(PendingApkDownload.serializer(), download))
        }
        editor.apply()
    }

    companion object {
        /**
         * ignoreUnknownKeys lets stored records with extra fields still decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
