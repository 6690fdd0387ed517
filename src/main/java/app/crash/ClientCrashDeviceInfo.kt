/*
 * Serializable snapshot of the crashing device, embedded in every ClientCrashReport.
 */
package app.crash

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sdkInt and androidRelease get snake_case keys; the other properties serialize under their
 * Kotlin names.
 */
@Serializable
data class ClientCrashDeviceInfo(
    val manufacturer: String,
    val brand: String,
    val model: String,
    val device: String,
    @SerialName("sdk_int")
    val sdkInt: Int,
    @SerialName("android_release")
    val androidRelease: String,
    val abi: String,
)
