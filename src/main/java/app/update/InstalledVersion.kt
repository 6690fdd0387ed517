/*
 * Pairs a display version string with a numeric Long version code.
 */
package app.update

data class InstalledVersion(
    val versionName: String,
    val versionCode: Long
)
