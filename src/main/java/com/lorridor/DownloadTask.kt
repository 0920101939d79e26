package com.lorridor

/**
 * Represents a resumable download task
 */
data class DownloadTask(
    val downloadId: String,
    val url: String,
    val destinationPath: String,
    val headers: Map<String, String>,
    var totalBytes: Long,
    var bytesDownloaded: Long,
    var isPaused: Boolean = false,
    var isCancelled: Boolean = false,
    var status: DownloadStatus = DownloadStatus.PENDING,
    var retryAttempts: Int = 0,
    var videoName: String? = null,
    var videoResolution: String? = null
) {
    /**
     * Volatile so a token value written on one thread is seen by readers on other threads.
     */
    @Volatile
    var runToken = 0
}
