package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.update.PendingApkDownload
import kotlinx.serialization.json.Json
import network.AndroidLatestReleaseResponse

/**
 * The app's settings: UI locale, default voice languages, the cached request-proof policy, the
 * latest release seen and the pending APK download. Other keys are read and written through
 * [preferences] directly.
 */
class PreferencesStore(context: Context) {
    val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("nkb_prefs", Context.MODE_PRIVATE)

    fun currentLocale(): AppLocale = AppLocale.fromId(preferences.getString("app_locale", null))

    fun inputLanguage(): String? = preferences.getString("input_language", null)

    fun outputLanguage(): String? = preferences.getString("output_language", null)

    // Null until a policy has been cached.
    fun supportedRequestProofVersions(): List<String>? =
        preferences.getString("request_proof_versions", null)?.split(',')?.filter { it.isNotBlank() }

    fun preferredRequestProofVersion(): String? = preferences.getString("request_proof_preferred_version", null)

    fun saveRequestProofVersions(versions: List<String>) {
        preferences.edit().putString("request_proof_versions", versions.joinToString(",")).apply()
    }

    // A record that no longer parses counts as absent.
    fun cachedLatestRelease(): AndroidLatestReleaseResponse? =
        preferences.getString("cached_latest_release", null)?.let { text ->
            runCatching { json.decodeFromString(AndroidLatestReleaseResponse.serializer(), text) }.getOrNull()
        }

    fun pendingDownload(): PendingApkDownload? =
        preferences.getString("pending_apk_download", null)?.let { text ->
            runCatching { json.decodeFromString(PendingApkDownload.serializer(), text) }.getOrNull()
        }

    // Null clears the record.
    fun setPendingDownload(download: PendingApkDownload?) {
        val editor = preferences.edit()
        if (download == null) {
            editor.remove("pending_apk_download")
        } else {
            editor.putString("pending_apk_download", json.encodeToString(PendingApkDownload.serializer(), download))
        }
        editor.apply()
    }

    companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
