/*
 * Holds an upload outcome as two flags plus a report id.
 */
package app.crash

data class ClientCrashUploadResult(
    val accepted: Boolean,
    val authenticated: Boolean,
    val reportId: String,
)
