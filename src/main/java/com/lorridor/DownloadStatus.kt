package com.lorridor

/**
 * Where a [DownloadTask] stands; FAILED is also set while a retry waits.
 */
enum class DownloadStatus {
    PENDING,
    DOWNLOADING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED
}
