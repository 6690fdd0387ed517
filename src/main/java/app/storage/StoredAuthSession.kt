/*
 * Holds an in-memory auth session as rebuilt by AuthSessionStore.
 */
package app.storage

data class StoredAuthSession(
    val userId: String?,
    val role: String?,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAtEpochMs: Long
) {
    /**
     * With a margin of 60000, the token must expire more than one minute after now.
     */
    fun isAccessTokenValidFor(marginMillis: Long): Boolean {
        val now = System.currentTimeMillis()
        return !accessToken.isBlank() && accessTokenExpiresAtEpochMs > now + marginMillis
    }
}
