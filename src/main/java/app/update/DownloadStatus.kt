package app.update

/** The order matters: the keyboard's update notice picks its text by ordinal (1 available, 3 and 4 ready). */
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
