/*
 * Carries an update check's nullable release, its remote and cache flags, and an optional error.
 */
package app.update

import network.AndroidLatestReleaseResponse

data class UpdateCheckResult(
    val release: AndroidLatestReleaseResponse?,
    val checkedRemotely: Boolean,
    val usedCache: Boolean = false,
    val errorMessage: String? = null
)
