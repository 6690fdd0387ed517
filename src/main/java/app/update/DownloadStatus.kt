/*
 * Names the states an update snapshot's kind can take, covering download, install and end results.
 */
package app.update

/** The keyboard's update notice picks its text by status: AVAILABLE, or READY_TO_INSTALL and NEEDS_INSTALL_PERMISSION. */
enum class DownloadStatus {
    NONE,
    AVAILABLE,
    DOWNLOADING,
    READY_TO_INSTALL,
    NEEDS_INSTALL_PERMISSION,
    INSTALLING,
    UP_TO_DATE,
    FAILED,
}
