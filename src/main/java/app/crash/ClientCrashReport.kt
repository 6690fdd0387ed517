/*
 * Describes one client crash for kotlinx.serialization: the report, install and process
 * identifiers, the thrown exception with its stack trace, and the nested device and optional
 * startup details.
 */
package app.crash

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ClientCrashReport(
    @SerialName("report_id")
    val reportId: String,
    @SerialName("captured_at")
    val capturedAt: String,
    @SerialName("package_name")
    val packageName: String,
    @SerialName("install_id")
    val installId: String,
    @SerialName("device_id")
    val deviceId: String? = null,
    @SerialName("user_id_hint")
    val userIdHint: String? = null,
    @SerialName("role_hint")
    val roleHint: String? = null,
    @SerialName("process_name")
    val processName: String,
    @SerialName("launch_entry")
    val launchEntry: String? = null,
    @SerialName("launch_phase")
    val launchPhase: String? = null,
    @SerialName("thread_name")
    val threadName: String,
    @SerialName("exception_class")
    val exceptionClass: String,
    val message: String? = null,
    val stacktrace: String,
    @SerialName("has_auth_session")
    val hasAuthSession: Boolean,
    @SerialName("client_log_tail")
    val clientLogTail: String? = null,
    val device: ClientCrashDeviceInfo,
    val startup: ClientCrashStartupState? = null,
    // Filled in by the app itself, but still required when a report is decoded
    @Required @SerialName("app_version") val appVersion: String = "0.4.17",
    @Required @SerialName("app_version_code") val appVersionCode: Int = 37,
)
