/*
 * Possible outcomes of an install request: nothing ready, permission needed, installer opened.
 */
package app.update

enum class InstallUpdateResult {
    NO_READY_UPDATE,
    PERMISSION_REQUIRED,
    OPENED_SYSTEM_INSTALLER,
}
