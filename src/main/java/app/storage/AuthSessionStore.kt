/*
 * Persists one login session in private SharedPreferences and rebuilds it on read, along with a
 * device id kept per install. saveSession turns a relative token lifetime into an absolute expiry,
 * loadSession returns null unless both tokens are present, and clearSession removes the session
 * keys but keeps device_id.
 */
package app.storage

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class AuthSessionStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Lazy, so the preferences file is opened only on first use, not in the constructor.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
    }

    fun loadSession(): StoredAuthSession? {
        val accessToken = prefs.getString("access_token", "").orEmpty()
        val refreshToken = prefs.getString("refresh_token", "").orEmpty()
        // orEmpty already maps a missing value to empty, so this rejects only missing, empty or
        // blank tokens.
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
            return null
        }
        // A missing expiry reads as 0, so isAccessTokenValidFor reports such a session as expired.
        return StoredAuthSession(
            userId = prefs.getString("user_id", null),
            role = prefs.getString("role", null),
            deviceId = getOrCreateDeviceId(),
            accessToken = accessToken,
            refreshToken = refreshToken,
            accessTokenExpiresAtEpochMs = prefs.getLong("access_token_expires_at", 0L)
        )
    }

    fun saveSession(
        userId: String?,
        role: String?,
        accessToken: String,
        refreshToken: String,
        expiresInSeconds: Long
    ) {
        // For example, expiresInSeconds 3600 stores now plus 3,600,000 ms.
        val expiresAt = System.currentTimeMillis() + expiresInSeconds * 1000L
        prefs.edit()
            .putString("user_id", userId)
            .putString("role", role)
            .putString("access_token", accessToken)
            .putString("refresh_token", refreshToken)
            .putLong("access_token_expires_at", expiresAt)
            .apply()
    }

    fun clearSession() {
        // device_id is not removed here, so the same id survives logout.
        prefs.edit()
            .remove("user_id")
            .remove("role")
            .remove("access_token")
            .remove("refresh_token")
            .remove("access_token_expires_at")
            .apply()
    }

    fun getOrCreateDeviceId(): String {
        val existing = prefs.getString("device_id", "").orEmpty()
        if (existing.isNotBlank()) return existing
        // The id is "android-" plus the 32 hex digits of a random UUID with its hyphens removed.
        val created = "android-${UUID.randomUUID().toString().replace("-", "")}"
        prefs.edit().putString("device_id", created).apply()
        return created
    }
}
