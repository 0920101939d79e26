package com.lorridor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackgroundDownloadModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Holds the pending delayed stop so newer notifications can cancel it.
     */
    private var completionStopRunnable: Runnable? = null
    /**
     * A value of 0 means no download has completed yet, which disables the completion grace
     * window.
     */
    private var lastCompletionAt: Long = 0L

    /**
     * Threads are created on demand; retry waits each occupy a thread while they sleep.
     */
    private val executorService: ExecutorService = Executors.newCachedThreadPool()
    
    // Resumable downloads system
    private val resumableDownloads = mutableMapOf<String, DownloadTask>()
    private val downloadQueue = ConcurrentLinkedQueue<DownloadTask>()
    private val activeDownloads = Collections.synchronizedSet(mutableSetOf<String>())
    private val pausedDownloads = Collections.synchronizedSet(mutableSetOf<String>()) // Track explicitly paused downloads
    /**
     * Guards compound changes across the queue, the sets and the map. The synchronized sets only
     * protect single calls.
     */
    private val queueLock = Object()
    private var maxConcurrentDownloads = 1  // Download one at a time by default
    
    private val appContext: Context = reactContext.applicationContext
    private val maxRetryAttempts = 3
    private val retryDelayMs = 5000L // 5 seconds

    /**
     * Counts and the representative task are read together under queueLock so they agree. The
     * notification is built after the lock is released.
     */
    private data class ForegroundSnapshot(
        val activeCount: Int,
        val queuedCount: Int,
        val pausedCount: Int,
        val representativeTask: DownloadTask?
    )
    private var lastNotificationUpdateTime = 0L // Throttle foreground updates
    private val NOTIFICATION_UPDATE_INTERVAL_MS = 1000L
    /**
     * Posts the delayed service stop on the main thread. Removing a pending callback later cancels
     * that stop.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())


    /**
     * Deletes the partial file only while the caller's token still matches, and holds the task
     * lock that every write also takes. This means no chunk can land between the check and the
     * delete. Returns false when superseded, leaving the file alone; throws if an existing file
     * cannot be deleted.
     */
    private fun discardPartialFile(task: DownloadTask, expectedToken: Int): Boolean {
        synchronized(task) {
            if (task.runToken != expectedToken) return false
            val out = File(task.destinationPath)
            if (out.exists() && !out.delete()) {
                throw IOException("Cannot remove the partial file to restart the download")
            }
            task.bytesDownloaded = 0L
            return true
        }
    }

    /**
     * Starts the service only when it is not running. Later calls update it through start instead.
     */
    private fun ensureForegroundServiceRunning() {
        if (!DownloadForegroundService.isRunning()) {
            DownloadForegroundService.startService(
                appContext,
                "تحميل الفيديوهات",
                "جاري التحضير…",
                progress = null,
                bytesCurrent = null,
                bytesTotal = null
            )
        }
    }

    override fun getName(): String {
        return "BackgroundDownload"
    }

    @ReactMethod
    fun setMaxConcurrentDownloads(limit: Int) {
        // A limit below 1 is clamped to 1; for example, 0 becomes 1. Raising the limit starts
        // queued tasks right away. Lowering it never stops running downloads; it only limits
        // future starts.
        val safeLimit = if (limit < 1) 1 else limit
        synchronized(queueLock) {
            maxConcurrentDownloads = safeLimit
        }
        Log.d("BackgroundDownload", "Max concurrent downloads set to $safeLimit")
        processQueue()
    }
    
    @ReactMethod
    fun startDownload(
        downloadId: String,
        url: String,
        destinationPath: String,
        headers: ReadableMap,
        videoName: String?,
        videoResolution: String?,
        totalBytes: Double?,
        promise: Promise
    ) {
        try {
            // Truncate URL in logs
            val urlPreview = url.substring(0, kotlin.math.min(100, url.length))
            Log.d(
                "BackgroundDownload",
                "Queue download request: downloadId=$downloadId, url=$urlPreview..., destination=$destinationPath"
            )
            
            synchronized(queueLock) {
                // Check if download already exists
                if (resumableDownloads.containsKey(downloadId)) {
                    Log.w("BackgroundDownload", "Download already exists for: $downloadId")
                    promise.reject("ALREADY_EXISTS", "Download already exists for this ID")
                    return
                }
            }
            
            // Ensure parent directory exists
            val file = File(destinationPath)
            val parentDir = file.parentFile
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs()
                Log.d("BackgroundDownload", "Created parent directories for: $destinationPath")
            }
            
            // Convert headers to map
            @Suppress("UNCHECKED_CAST")
            val headersMap = headers.toHashMap() as Map<String, String>
            // A null size means unknown and is stored as 0; a fractional value is truncated.
            val expectedBytes = totalBytes?.toLong() ?: 0L
            
            // Create download task with metadata for notification
            val downloadTask = DownloadTask(
                downloadId = downloadId,
                url = url,
                destinationPath = destinationPath,
                headers = headersMap,
                totalBytes = expectedBytes,
                bytesDownloaded = 0L,
                videoName = videoName,
                videoResolution = videoResolution
            )
            
            synchronized(queueLock) {
                // Add to resumable downloads
                resumableDownloads[downloadId] = downloadTask
                
                // Enqueue instead of starting immediately
                downloadQueue.add(downloadTask)
            }
            
            // Resolves once the task is queued, not when it finishes. The result arrives through
            // the downloadComplete or downloadError events.
            promise.resolve(downloadId)
            Log.d(
                "BackgroundDownload",
                "Download enqueued for: $downloadId (queue size=${downloadQueue.size})"
            )
            
            // Update foreground notification to show queue status
            updateForegroundNotification(downloadId)
            processQueue()
            
        } catch (e: Exception) {
            Log.e("BackgroundDownload", "Error queueing download: ${e.message}", e)
            promise.reject("START_ERROR", "Failed to queue download: ${e.message}", e)
        }
    }

    @ReactMethod
    fun pauseDownload(downloadId: String, promise: Promise) {
        try {
            Log.d("BackgroundDownload", "Pause download called: downloadId=$downloadId")
            
            val task = synchronized(queueLock) { resumableDownloads[downloadId] }
            if (task == null) {
                Log.w("BackgroundDownload", "Resumable download not found: $downloadId")
                promise.reject("NOT_FOUND", "Download not found")
                return
            }

            synchronized(queueLock) {
                task.isPaused = true
                task.status = DownloadStatus.PAUSED
                // Bump the token so the worker stops, and can no longer touch
                // the partial file (see performDownload's pre-write guard).
                task.runToken++
                // Reflect the pause in the bookkeeping immediately: move it out of
                // the active set (the worker stops asynchronously) and into the
                // paused set.
                if (activeDownloads.remove(downloadId)) {
                    // Only an id that was active or still queued moves into the paused set. A task
                    // that already finished or was cancelled is in neither place and gets no
                    // paused entry, though it still receives the paused event below.
                    pausedDownloads.add(downloadId)
                } else if (downloadQueue.removeIf { it.downloadId == downloadId }) {
                    pausedDownloads.add(downloadId)
                }
            }

            // Snapshot the byte count under the task lock so it cannot race a
            // write that is still in progress.
            val pausedAtBytes = synchronized(task) { task.bytesDownloaded }
            // The byte count sent is the value at pause time. The bumped token guarantees no later
            // write changes it.
            sendPausedEvent(downloadId, pausedAtBytes)

            promise.resolve(true)

            // Update foreground notification to show paused state
            updateForegroundNotification(downloadId)
            processQueue()
            
        } catch (e: Exception) {
            Log.e("BackgroundDownload", "Error pausing download: ${e.message}", e)
            promise.reject("PAUSE_ERROR", "Failed to pause download: ${e.message}", e)
        }
    }

    @ReactMethod
    fun resumeDownload(
        downloadId: String,
        url: String,
        destinationPath: String,
        headers: ReadableMap,
        videoName: String?,
        videoResolution: String?,
        totalBytes: Double?,
        promise: Promise
    ) {
        try {
            Log.d("BackgroundDownload", "Resume download called: downloadId=$downloadId")
            
            val task = synchronized(queueLock) { resumableDownloads[downloadId] }
            if (task == null) {
                Log.w("BackgroundDownload", "Resumable download not found: $downloadId")
                promise.reject("NOT_FOUND", "Download not found")
                return
            }

            if (task.isPaused) {
                // Refresh metadata before re-queuing
                videoName?.let { task.videoName = it }
                videoResolution?.let { task.videoResolution = it }
                // Metadata is only refreshed when provided. A null or non-positive total keeps the
                // previously known size.
                if (totalBytes != null && totalBytes > 0) {
                    task.totalBytes = totalBytes.toLong()
                }
                
                synchronized(queueLock) {
                    task.isPaused = false
                    // Clearing the cancel flag lets processQueue start the task instead of
                    // dropping it as cancelled.
                    task.isCancelled = false
                    task.status = DownloadStatus.PENDING
                    pausedDownloads.remove(downloadId)
                    
                    // Prevents a second queue entry, which would start the same id twice.
                    if (downloadQueue.none { it.downloadId == downloadId }) {
                        downloadQueue.add(task)
                    }
                }
                
                val eventData = WritableNativeMap().apply {
                    putString("downloadId", downloadId)
                    putString("status", "downloading")
                }
                sendEvent("downloadResumed", eventData)
                
                Log.d("BackgroundDownload", "Resume queued successfully for: $downloadId")
                promise.resolve(true)
                
                // Update foreground notification to show resuming state
                updateForegroundNotification(downloadId)
                processQueue()
            } else {
                Log.w("BackgroundDownload", "Download is not paused: $downloadId")
                promise.reject("NOT_PAUSED", "Download is not paused")
            }
            
        } catch (e: Exception) {
            promise.reject("RESUME_ERROR", "Failed to resume download: ${e.message}", e)
        }
    }

    @ReactMethod
    fun cancelDownload(downloadId: String, promise: Promise) {
        try {
            Log.d("BackgroundDownload", "Cancel download called: downloadId=$downloadId")
            
            val task = synchronized(queueLock) { resumableDownloads[downloadId] }
            if (task == null) {
                Log.w("BackgroundDownload", "Resumable download not found for cancel: $downloadId")
                promise.reject("NOT_FOUND", "Download not found")
                return
            }

            synchronized(queueLock) {
                task.isCancelled = true
                task.status = DownloadStatus.CANCELLED
                // Bumping the token makes any running or waiting worker for this task stop at its
                // next check.
                task.runToken++
                activeDownloads.remove(downloadId)
                pausedDownloads.remove(downloadId)
                downloadQueue.removeIf { it.downloadId == downloadId }
            }

            // Deleting under the task lock makes the delete wait for any chunk currently being
            // written. After that, the bumped token stops the worker before its next write, so the
            // deleted file is not recreated by a late append.
            synchronized(task) {
                val destinationFile = File(task.destinationPath)
                if (destinationFile.exists()) {
                    val deleted = destinationFile.delete()
                    Log.d("BackgroundDownload", "Deleted partial file for $downloadId: $deleted")
                }
            }

            // This also removes the id from resumableDownloads, after which the id can be reused.
            onDownloadFinished(downloadId)
            Log.d("BackgroundDownload", "Download cancelled successfully for: $downloadId")

            promise.resolve(true)
            updateForegroundNotification()

        } catch (e: Exception) {
            Log.e("BackgroundDownload", "Error cancelling download: ${e.message}", e)
            promise.reject("CANCEL_ERROR", "Failed to cancel download: ${e.message}", e)
        }
    }

    // ============================================================
    // Helper Functions
    // ============================================================

    private fun openDownloadConnection(task: DownloadTask, rangeStart: Long): HttpURLConnection {
        // Each limit is 30000 ms. The read timeout applies to each read, not to the whole
        // transfer.
        val connection = URL(task.url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        connection.requestMethod = "GET"

        task.headers.forEach { (key, value) ->
            connection.setRequestProperty(key, value)
        }
        // The range is open-ended, from the offset to the end of the file. For example, rangeStart
        // 1048576 sends "bytes=1048576-".
        if (rangeStart > 0) {
            connection.setRequestProperty("Range", "bytes=$rangeStart-")
        }

        connection.connect()
        return connection
    }

    /**
     * Starts queued tasks until the active count reaches the limit. Cancelled tasks are dropped
     * from the map; paused ones move to the paused set. The id is marked active and the token
     * bumped under queueLock, so a pause or cancel either sees the task as active or supersedes
     * the token captured here. Workers are launched after the lock is released.
     */
    private fun processQueue() {
        val toStart = mutableListOf<Pair<DownloadTask, Int>>()
        
        synchronized(queueLock) {
            while (activeDownloads.size < maxConcurrentDownloads) {
                val nextTask = downloadQueue.poll() ?: break
                
                // Skip if cancelled
                if (nextTask.isCancelled) {
                    Log.d("BackgroundDownload", "Skipping cancelled task: ${nextTask.downloadId}")
                    resumableDownloads.remove(nextTask.downloadId)
                    continue
                }
                
                // If task was explicitly paused, keep it separate
                if (nextTask.isPaused) {
                    Log.d("BackgroundDownload", "Task is paused, keeping in paused set: ${nextTask.downloadId}")
                    pausedDownloads.add(nextTask.downloadId)
                    continue
                }
                
                // Skip if already active (safety check)
                if (activeDownloads.contains(nextTask.downloadId)) {
                    Log.d("BackgroundDownload", "Task already active, skipping duplicate: ${nextTask.downloadId}")
                    continue
                }
                
                // Add to active downloads BEFORE starting (prevent race condition)
                activeDownloads.add(nextTask.downloadId)
                // New run's token, captured under the lock so a concurrent
                // pause/cancel bump makes the worker stop instead of assuming it
                // still owns the file.
                nextTask.runToken++
                toStart.add(nextTask to nextTask.runToken)
            }
        }
        
        // Update foreground notification if we started downloads
        if (toStart.isNotEmpty()) {
            updateForegroundNotification(toStart.first().first.downloadId)
        }
        
        // Start downloads outside the lock
        for ((task, runToken) in toStart) {
            // Each worker gets the token captured under the lock, not the live field, which may
            // already have been bumped.
            startResumableDownload(task, runToken)
        }
    }
    
    /**
     * The bookkeeping is cleared before processQueue runs, so the freed slot can be reused at
     * once. Removing the id from resumableDownloads makes later pause, resume or cancel calls
     * return NOT_FOUND, and allows a new startDownload with the same id.
     */
    private fun onDownloadFinished(downloadId: String) {
        synchronized(queueLock) {
            activeDownloads.remove(downloadId)
            pausedDownloads.remove(downloadId)
            downloadQueue.removeIf { it.downloadId == downloadId }
            resumableDownloads.remove(downloadId)
        }
        // Try to start next download in queue
        processQueue()
        // Notification cleanup is handled by updateForegroundNotification when necessary
        updateForegroundNotification()
    }

    private fun startResumableDownload(downloadTask: DownloadTask, runToken: Int) {
        executorService.execute {
            var connection: HttpURLConnection? = null
            try {
                // The value captured by processQueue acts as this run's token. A pause, cancel or
                // newer start bumps task.runToken, so a mismatch means this run was superseded
                // before the worker began. It then exits without touching the file or the
                // bookkeeping.
                if (downloadTask.runToken != runToken) return@execute
                Log.d("BackgroundDownload", "Starting download: ${downloadTask.downloadId}")

                // Check if file exists and get its size under the task lock so
                // it cannot observe a partial file written by a newer resumed
                // download.
                val file = File(downloadTask.destinationPath)
                var currentSize = synchronized(downloadTask) {
                    if (file.exists()) file.length() else 0L
                }
                Log.d("BackgroundDownload", "Existing file size: $currentSize bytes for ${downloadTask.downloadId}")

                // First, open a GET request to learn the total size
                connection = openDownloadConnection(downloadTask, currentSize)

                var responseCode = connection.responseCode
                var serverTotalBytes: Long
                Log.d("BackgroundDownload", "HTTP response code: $responseCode for ${downloadTask.downloadId}")

                // 416 Range Not Satisfiable: the partial file cannot be resumed,
                // so we restart the download from byte 0.
                if (responseCode == 416 && currentSize > 0) {
                    Log.w("BackgroundDownload",
                        "Cannot resume ${downloadTask.downloadId} from byte $currentSize (HTTP 416); starting over")
                    connection.disconnect()
                    // A false return means a pause or cancel bumped the token while this worker
                    // was connecting. The file now belongs to that newer state, so the worker
                    // stops.
                    if (!discardPartialFile(downloadTask, runToken)) return@execute
                    currentSize = 0

                    connection = openDownloadConnection(downloadTask, 0)

                    responseCode = connection.responseCode
                    Log.d("BackgroundDownload", "HTTP response code: $responseCode for ${downloadTask.downloadId}")
                }

                // Get total file size
                serverTotalBytes =
                    if (responseCode == 200) {
                        connection.contentLength.toLong()
                    } else if (responseCode == 206) {
                        // For 206, get total size from Content-Range header or Content-Length
                        val contentRange = connection.getHeaderField("Content-Range")
                        if (contentRange != null && contentRange.startsWith("bytes ")) {
                            // Content-Range looks like "bytes 100-999/1000". Splitting on "/"
                            // gives "1000" as the full size. A "*" total or a missing header falls
                            // back to contentLength, which is -1 when the server sends no length.
                            val parts = contentRange.split("/")
                            if (parts.size == 2) {
                                parts[1].toLongOrNull() ?: connection.contentLength.toLong()
                            } else {
                                connection.contentLength.toLong()
                            }
                        } else {
                            connection.contentLength.toLong()
                        }
                    } else {
                        throw IOException("Unexpected HTTP response: $responseCode")
                    }

                Log.d("BackgroundDownload", "Total file size: $serverTotalBytes bytes for ${downloadTask.downloadId}")

                // The token check and the DOWNLOADING status write share queueLock with pause and
                // cancel. Either the pause lands first and this run stops, or this run sets
                // DOWNLOADING and the later pause overwrites it; a stale worker never clobbers
                // PAUSED or CANCELLED.
                synchronized(queueLock) {
                    if (downloadTask.runToken != runToken) {
                        // A pause/cancel won the race while we were connecting;
                        // its paused/cancelled state must not be overwritten.
                        connection.disconnect()
                        return@execute
                    }
                    // Store the server-reported size
                    downloadTask.totalBytes = serverTotalBytes
                    downloadTask.bytesDownloaded = currentSize
                    // The counter resets only after a successful setup. performDownload's own
                    // retries then get the full maxRetryAttempts budget.
                    downloadTask.retryAttempts = 0 // Reset retry counter on success
                    downloadTask.status = DownloadStatus.DOWNLOADING
                }
                // Close connection
                connection.disconnect()

                // Show progress notification immediately when download starts
                updateForegroundNotification(downloadTask.downloadId)

                // Now start the actual download
                performDownload(downloadTask, runToken)

            } catch (e: Exception) {
                // A pause/cancel/restart bumped the token while this worker was
                // connecting: the setup failure belongs to a run nobody owns anymore.
                if (downloadTask.runToken != runToken) {
                    Log.d("BackgroundDownload",
                        "Setup for ${downloadTask.downloadId} stopped: the task was paused, cancelled or restarted")
                    return@execute
                }
                Log.e("BackgroundDownload", "Error preparing download for ${downloadTask.downloadId}: ${e.message}", e)

                // Setup retries only network-type errors, at most maxRetryAttempts (3) times. The
                // delay grows linearly: 5000, 10000, then 15000 ms.
                val canRetry = shouldRetryDownloadError(e) && downloadTask.retryAttempts < maxRetryAttempts

                // Retry logic for connection issues
                if (canRetry) {
                    val nextAttempt = downloadTask.retryAttempts + 1
                    val delayMs = retryDelayMs * nextAttempt
                    Log.w("BackgroundDownload", "Retrying setup for ${downloadTask.downloadId} (attempt $nextAttempt/$maxRetryAttempts) in ${delayMs}ms")
                    downloadTask.retryAttempts = nextAttempt
                    downloadTask.status = DownloadStatus.FAILED // Temporarily marked as failed
                    updateForegroundNotification(downloadTask.downloadId)
                    // The wait sleeps on a pool thread; the cached pool adds threads, so other
                    // downloads keep running. An interrupt just ends the wait early. The same
                    // token is passed on, so a pause during the wait makes the retry exit at its
                    // first check.
                    executorService.execute {
                        try {
                            Thread.sleep(delayMs)
                        } catch (ignored: InterruptedException) {
                        }
                        startResumableDownload(downloadTask, runToken)
                    }
                } else {
                    handleDownloadError(
                        downloadTask.downloadId,
                        "Setup failed: ${e.message}",
                        e,
                        "setup"
                    )
                    onDownloadFinished(downloadTask.downloadId) // Try to process next in queue
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Returns -1 when the header is absent or unparsable and contentLength is also unknown.
     * Callers treat any value of 0 or less as unknown.
     */
    private fun getContentLength(connection: HttpURLConnection): Long {
        // Some servers send a Content-Length too large for `Int` (> 2 GiB).
        // Prefer the long-safe header and only fall back to `contentLength`
        // if the header is missing or invalid.
        return connection.getHeaderField("Content-Length")
            ?.toLongOrNull()
            ?: connection.contentLength.toLong()
    }

    /**
     * The type check covers errors the platform raises directly. The message match catches the
     * same conditions when they arrive wrapped in another exception type. A null message means no
     * retry.
     */
    private fun shouldRetryDownloadError(e: Throwable): Boolean {
        if (
            e is UnknownHostException ||
            e is SocketTimeoutException ||
            e is ConnectException ||
            e is SocketException
        ) {
            return true
        }

        val message = e.message?.lowercase() ?: return false
        // "timeout" is a broad substring and also matches messages such as "connection timed out"
        // variants from other layers.
        return message.contains("unable to resolve host") ||
            message.contains("failed to connect") ||
            message.contains("connection reset") ||
            message.contains("connection refused") ||
            message.contains("connection timed out") ||
            message.contains("timeout") ||
            message.contains("network is unreachable") ||
            message.contains("no route to host")
    }

    private fun performDownload(downloadTask: DownloadTask, runToken: Int) {
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        
        try {
            val file = File(downloadTask.destinationPath)
            // The resume offset is read from disk under the task lock; a pause,
            // cancel or restart that bumped the token makes this worker stop
            // here without touching the task.
            val currentSize = synchronized(downloadTask) {
                // Returning from inside synchronized releases the lock, because Kotlin's
                // synchronized is inline. The offset is the file's length on disk, not the stored
                // counter, so a retry resumes from whatever actually reached storage.
                if (downloadTask.runToken != runToken) return
                val size = if (file.exists()) file.length() else 0L
                downloadTask.bytesDownloaded = size
                size
            }

            Log.d("BackgroundDownload", "Performing download for ${downloadTask.downloadId}, starting from $currentSize")

            // Make actual download request
            connection = URL(downloadTask.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.requestMethod = "GET"

            // Add custom headers
            downloadTask.headers.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }

            // Add Range header for resume capability
            if (currentSize > 0) {
                connection.setRequestProperty("Range", "bytes=$currentSize-")
            }

            connection.connect()

            val responseCode = connection.responseCode
            // Re-checked after connecting: a pause/cancel that arrived while
            // we were connecting must win over the response we just got.
            if (downloadTask.runToken != runToken) return

            // When a resume offset is refused, the partial file is discarded and an IOException is
            // thrown, so the retry path below reopens from byte 0. If the discard reports the run
            // was superseded, it returns quietly instead.
            if (responseCode == 416 && currentSize > 0) {
                // The partial download cannot be resumed (corrupt local file or a
                // resource that shrank): discard it and let the retry start over.
                if (discardPartialFile(downloadTask, runToken)) {
                    throw IOException("Partial file could not be resumed (HTTP 416)")
                }
                return
            }

            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("HTTP error: $responseCode")
            }

            val isResume = responseCode == HttpURLConnection.HTTP_PARTIAL
            // A 200 response to a ranged request carries the whole body. Appending it would
            // duplicate the first currentSize bytes, so the stream below is opened without append.
            if (!isResume && currentSize > 0) {
                // The server ignored the Range header and is sending the whole
                // file: append mode would duplicate the first bytes, so the file
                // is (re)written from scratch below.
                Log.w("BackgroundDownload", "Server ignored the range for ${downloadTask.downloadId}; starting over")
            }

            // For partial content, use Content-Range header for total size
            val totalBytes = if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                val contentRange = connection.getHeaderField("Content-Range")
                if (contentRange != null && contentRange.startsWith("bytes ")) {
                    val parts = contentRange.split("/")
                    if (parts.size == 2) {
                        parts[1].toLongOrNull() ?: getContentLength(connection)
                    } else {
                        getContentLength(connection)
                    }
                } else {
                    getContentLength(connection)
                }
            } else {
                getContentLength(connection)
            }
            // An unknown total from this response keeps a total learned earlier, for example from
            // the setup request or resumeDownload. It is never overwritten with a value of 0 or
            // less.
            if (totalBytes > 0) {
                downloadTask.totalBytes = totalBytes
            } else if (downloadTask.totalBytes <= 0) {
                // Server didn't tell us the total; leave it as 0 (unknown)
                downloadTask.totalBytes = 0L
            }

            inputStream = connection.inputStream
            // The file is opened under the task lock and only while the token matches. With
            // isResume false the stream is opened without append, which truncates the file to 0
            // bytes; that is why the counter is reset here as well.
            outputStream = synchronized(downloadTask) {
                // Open the file only while this run still owns the task; a
                // non-resumed response truncates it and restarts the counter.
                if (downloadTask.runToken != runToken) return
                if (!isResume) downloadTask.bytesDownloaded = 0L
                FileOutputStream(file, isResume)
            }

            // Emit an initial progress event before the first chunk arrives.
            sendProgressUpdate(downloadTask.downloadId, downloadTask.bytesDownloaded, downloadTask.totalBytes)

            val buffer = ByteArray(256 * 1024)
            var bytesRead: Int
            var lastReportedBytes = downloadTask.bytesDownloaded
            var lastProgressUpdateTime = SystemClock.elapsedRealtime()

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                // Write only while this run still owns the task; the check and the
                // write share the task lock so a superseded worker cannot append
                // to the file after it has been discarded or deleted.
                var writable = false
                // The token check, the write and the byte counter move together under the task
                // lock. Once pause or cancel has bumped the token, no further chunk reaches the
                // file, even if a read was already in flight.
                synchronized(downloadTask) {
                    if (downloadTask.runToken == runToken) {
                        outputStream.write(buffer, 0, bytesRead)
                        downloadTask.bytesDownloaded += bytesRead
                        writable = true
                    }
                }
                if (!writable) {
                    Log.d("BackgroundDownload", "Worker for ${downloadTask.downloadId} stopped: the task was paused, cancelled or restarted")
                    return
                }

                val currentTime = SystemClock.elapsedRealtime()
                val bytesSinceLastUpdate = downloadTask.bytesDownloaded - lastReportedBytes
                
                // Update progress every 256KB or 1 second
                if ((bytesSinceLastUpdate >= 256 * 1024) || (currentTime - lastProgressUpdateTime >= 1_000L)) {
                    sendProgressUpdate(downloadTask.downloadId, downloadTask.bytesDownloaded, downloadTask.totalBytes)
                    lastReportedBytes = downloadTask.bytesDownloaded
                    lastProgressUpdateTime = currentTime
                }
            }

            // The loop also ends when the stream closes. A run superseded at that moment must not
            // report completion.
            if (downloadTask.runToken != runToken) return

            // Final progress update
            sendProgressUpdate(downloadTask.downloadId, downloadTask.bytesDownloaded, downloadTask.totalBytes)

            // Verify we actually got the whole file before declaring success. If
            // the connection was cut short the last read returns -1 and we would
            // otherwise mark the download complete with a truncated file.
            if (downloadTask.totalBytes > 0 && downloadTask.bytesDownloaded < downloadTask.totalBytes) {
                throw IOException(
                    "Connection closed after ${downloadTask.bytesDownloaded} of ${downloadTask.totalBytes} bytes"
                )
            }

            Log.d("BackgroundDownload", "Download completed for ${downloadTask.downloadId}")
            handleDownloadComplete(downloadTask.downloadId, downloadTask.destinationPath)

        } catch (e: Exception) {
            // An error from a run that a pause, cancel or restart superseded is
            // not reported as a failed download or retried.
            if (downloadTask.runToken != runToken) {
                Log.d("BackgroundDownload", "Worker for ${downloadTask.downloadId} stopped: the task was paused, cancelled or restarted")
                return
            }
            val message = e.message ?: "Unknown error"
            Log.e("BackgroundDownload", "Error during download for ${downloadTask.downloadId}: $message", e)

            // Any download error is retried up to maxRetryAttempts times
            if (downloadTask.retryAttempts < maxRetryAttempts) {
                val nextAttempt = downloadTask.retryAttempts + 1
                val delayMs = retryDelayMs * nextAttempt
                Log.w("BackgroundDownload", "Retrying ${downloadTask.downloadId} (attempt $nextAttempt/$maxRetryAttempts) in ${delayMs}ms")
                downloadTask.retryAttempts = nextAttempt
                downloadTask.status = DownloadStatus.FAILED // Temporarily marked as failed
                updateForegroundNotification(downloadTask.downloadId)
                executorService.execute {
                    try {
                        Thread.sleep(delayMs)
                    } catch (ignored: InterruptedException) {
                    }
                    // The retry calls performDownload directly, skipping the setup request. It
                    // resumes from the current file length on disk, using the same token.
                    performDownload(downloadTask, runToken)
                }
            } else {
                handleDownloadError(downloadTask.downloadId, "Download failed: $message", e, "download")
            }
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                Log.w("BackgroundDownload", "Error closing streams for ${downloadTask.downloadId}: ${e.message}")
            }
        }
    }

    private fun sendProgressUpdate(downloadId: String, bytesDownloaded: Long, totalBytes: Long) {
        // For example, 512 of 2048 bytes gives 25.0. An unknown total reports 0.0 rather than
        // dividing by zero.
        val percent = if (totalBytes > 0) (bytesDownloaded.toDouble() / totalBytes) * 100.0 else 0.0
        Log.d("BackgroundDownload", "progress update: id=$downloadId bytes=$bytesDownloaded total=$totalBytes percent=${String.format("%.2f", percent)}")
        
        val data = WritableNativeMap().apply {
            putString("downloadId", downloadId)
            putDouble("progress", percent)
            putDouble("bytesDownloaded", bytesDownloaded.toDouble())
            putDouble("totalBytes", totalBytes.toDouble())
        }

        // Update download task
        synchronized(queueLock) {
            resumableDownloads[downloadId]?.let { task ->
                task.bytesDownloaded = bytesDownloaded
                if (totalBytes > 0) {
                    task.totalBytes = totalBytes
                }
                // A progress event that arrives after a pause or cancel must not flip the status
                // back to DOWNLOADING.
                if (!task.isPaused && !task.isCancelled) {
                    task.status = DownloadStatus.DOWNLOADING
                }
            }
        }
        
        // Update foreground notification with download details
        updateForegroundNotification(downloadId)

        // Send event to React Native
        sendEvent("downloadProgress", data)
    }

    private fun handleDownloadComplete(downloadId: String, filePath: String) {
        val data = WritableNativeMap().apply {
            putString("downloadId", downloadId)
            putString("filePath", filePath)
        }

        // Update download task
        synchronized(queueLock) {
            resumableDownloads[downloadId]?.let { task ->
                task.status = DownloadStatus.COMPLETED
            }
        }
        lastCompletionAt = SystemClock.elapsedRealtime()
        
        // Send event to React Native
        sendEvent("downloadComplete", data)
        // Update notification to show completion (keep notification for a few seconds)
        updateForegroundNotification(downloadId)
        // Bookkeeping is cleared after the completion event is sent, so listeners receive the
        // event first.
        onDownloadFinished(downloadId)
    }

    private fun handleDownloadError(downloadId: String, error: String, cause: Throwable? = null, phase: String? = null) {
        val data = WritableNativeMap().apply {
            putString("downloadId", downloadId)
            putString("error", error)
            if (!phase.isNullOrBlank()) {
                putString("phase", phase)
            }
            if (cause != null) {
                putString("errorType", cause.javaClass.simpleName)
                putString("errorMessage", cause.message ?: error)
                // Stack trace capped at 4000 characters
                putString("errorStack", cause.stackTraceToString().take(4000))
            }
        }

        // Update download task
        synchronized(queueLock) {
            resumableDownloads[downloadId]?.let { task ->
                task.status = DownloadStatus.FAILED
            }
        }
        
        // Send event to React Native
        sendEvent("downloadError", data)
        // Update notification to show failure
        updateForegroundNotification(downloadId)
        // The task is removed after the error event, so a retry with the same id must call
        // startDownload again.
        onDownloadFinished(downloadId)
    }

    private fun sendPausedEvent(downloadId: String, bytesDownloaded: Long) {
        val data = WritableNativeMap().apply {
            putString("downloadId", downloadId)
            putDouble("bytesDownloaded", bytesDownloaded.toDouble())
        }

        // Update download task
        synchronized(queueLock) {
            resumableDownloads[downloadId]?.let { task ->
                task.status = DownloadStatus.PAUSED
                // Overwrites the stored counter with the count taken under the task lock.
                task.bytesDownloaded = bytesDownloaded
            }
        }
        
        // Update foreground notification to show paused state
        updateForegroundNotification(downloadId)
        
        sendEvent("downloadPaused", data)
    }

    private fun sendEvent(eventName: String, data: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, data)
    }
    
    // Synchronized so one call's look at the active count and its posting or cancelling of the
    // delayed stop never interleave with another thread's call.
    @Synchronized
    private fun updateForegroundNotification(currentDownloadId: String? = null) {
        val snapshot = synchronized(queueLock) {
            val representativeId = currentDownloadId ?: activeDownloads.firstOrNull() ?: pausedDownloads.firstOrNull()
            ForegroundSnapshot(
                activeCount = activeDownloads.size,
                queuedCount = downloadQueue.size,
                pausedCount = pausedDownloads.size,
                representativeTask = representativeId?.let { resumableDownloads[it] }
            )
        }

        // If nothing is active, handle "completion" notification grace period
        if (snapshot.activeCount == 0) {
            val now = SystemClock.elapsedRealtime()
            // Keeps a completion notification visible for 5000 ms after the last completion. For
            // example, a completion at 10000 with now at 12000 schedules the stop in 3000 ms.
            if (lastCompletionAt > 0 && now - lastCompletionAt < 5_000) {
                ensureForegroundServiceRunning()
                // Completion notification with an empty body
                DownloadForegroundService.start(
                    appContext,
                    "اكتمل التحميل",
                    "",
                    progress = 100,
                    bytesCurrent = null,
                    bytesTotal = null
                )
                // Schedule stop later if not cancelled
                val stopInMs = 5_000 - (now - lastCompletionAt)
                // At most one delayed stop is pending; a newer completion replaces the earlier
                // one.
                completionStopRunnable?.let { mainHandler.removeCallbacks(it) }
                completionStopRunnable = Runnable { DownloadForegroundService.stopService(appContext) }
                // The delay is clamped so it never goes negative.
                mainHandler.postDelayed(completionStopRunnable!!, stopInMs.coerceAtLeast(0))
                return
            }
            // No recent completion -> ensure foreground service stops
            completionStopRunnable?.let { mainHandler.removeCallbacks(it) }
            completionStopRunnable = null
            // With nothing active and no recent completion, the service stops, even when tasks are
            // queued or paused.
            DownloadForegroundService.stopService(appContext)
            return
        }

        // There are active downloads; cancel any pending stop from previous completions
        completionStopRunnable?.let { mainHandler.removeCallbacks(it) }
        completionStopRunnable = null

        // Multi-download summary body
        val parts = mutableListOf<String>()
        if (snapshot.activeCount > 0) parts.add("${snapshot.activeCount} جاري التحميل")
        if (snapshot.queuedCount > 0) parts.add("${snapshot.queuedCount} في قائمة الانتظار")
        if (snapshot.pausedCount > 0) parts.add("${snapshot.pausedCount} متوقف")
        // Only non-zero counts are listed, joined with " • ".
        val summary = parts.joinToString(" • ")

        // Title and body selection with per-item percent when available
        val (title, body, percent) = run {
            val task = snapshot.representativeTask
            if (task != null) {
                // Percent appended to the title when available
                var t = task.videoName ?: File(task.destinationPath).name
                val vr = task.videoResolution
                if (task.videoName != null && vr != null) {
                    t = "${task.videoName} - ${vr}"
                }
                // The integer percent is clamped to 0..100; for example, 1500 of 1000 bytes would
                // be 150, shown as 100.
                val p = if (task.totalBytes > 0 && task.bytesDownloaded >= 0) {
                    ((task.bytesDownloaded.toDouble() / task.totalBytes.toDouble()) * 100.0).toInt().coerceIn(0, 100)
                } else null

                Log.d("BackgroundDownload", "notif update: id=${task.downloadId} bytes=${task.bytesDownloaded} total=${task.totalBytes} percent=$p status=${task.status}")

                // Append status text if not downloading
                when (task.status) {
                    DownloadStatus.PAUSED -> t += " (متوقف)"
                    DownloadStatus.FAILED -> t += " (إعادة المحاولة…)"
                    DownloadStatus.DOWNLOADING -> if (p != null) t += " (${p}%)"
                    else -> {}
                }

                val b = if (summary.isNotEmpty()) summary else "جاري التحضير…"
                Triple(t, b, p)
            } else {
                // No representative task yet (e.g., pre-start) — show placeholder
                val t = if (summary.isNotEmpty()) "تحميل الفيديوهات" else "جاري التحضير…"
                val b = if (summary.isNotEmpty()) summary else ""
                Triple(t, b, null)
            }
        }

        // Prepare byte counters for the notification builder to format sizes
        val snapshotTask = snapshot.representativeTask
        val currentBytesForNotif = snapshotTask?.bytesDownloaded ?: 0L
        val totalBytesForNotif = snapshotTask?.totalBytes ?: 0L
        // Throttle updates to ~1 per second; force update on status changes
        val nowTs = SystemClock.elapsedRealtime()
        val elapsed = nowTs - lastNotificationUpdateTime
        val isStatusChange = snapshotTask != null && (snapshotTask.status == DownloadStatus.COMPLETED || snapshotTask.status == DownloadStatus.PAUSED || snapshotTask.status == DownloadStatus.FAILED)
        // Updates are limited to one per 1000 ms unless the representative task is COMPLETED,
        // PAUSED or FAILED. The no-active branches above return before this point, so they are
        // never throttled.
        if (elapsed < NOTIFICATION_UPDATE_INTERVAL_MS && !isStatusChange) {
            Log.d("BackgroundDownload", "Throttling notification update (${elapsed}ms since last update)")
            return
        }
        lastNotificationUpdateTime = nowTs

        ensureForegroundServiceRunning()
        DownloadForegroundService.start(
            appContext,
            title,
            body,
            progress = percent,
            bytesCurrent = currentBytesForNotif,
            bytesTotal = totalBytesForNotif
        )
    }
}
