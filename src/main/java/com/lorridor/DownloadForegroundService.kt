/*
 * Keeps a downloads notification in the foreground and holds a partial wake lock and a
 * high-performance Wi-Fi lock while the service is alive. Callers use the companion's startService
 * to pack a title, subtitle and optional percent or byte progress into intent extras. Each
 * resulting onStartCommand rebuilds the notification and reposts it with startForeground under id
 * 1001. Companion state coordinates stopping: pendingStarts counts starts made through
 * startForegroundService, and stopService only marks a deferred stop while any remain, so each
 * such start is delivered before the service stops. If foreground promotion fails, the
 * notification is posted as a normal one and the service stops itself.
 */
package com.lorridor

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicInteger

class DownloadForegroundService : Service() {

    /**
     * Process-wide state shared between callers and the running service instance; the flags are
     * volatile so the service and callers on other threads see each other's writes.
     */
    companion object ServiceController {
        /**
         * Set true in onCreate and false in onDestroy or onTimeout.
         */
        @Volatile private var running = false
        @Volatile private var stopRequested = false
        /**
         * Number of startForegroundService calls whose onStartCommand has not run yet; while above
         * zero, stopService only sets stopRequested.
         */
        private val pendingStarts = AtomicInteger(0)

        fun isRunning(): Boolean = running

        /**
         * Keeps the count from going negative, because onStartCommand also decrements after plain
         * starts that never incremented it: 0 stays 0, 2 becomes 1.
         */
        private fun decrementClamped(value: Int): Int = if (value > 0) value - 1 else 0

        /**
         * Same as startService; it only delegates.
         */
        fun start(context: Context, title: String, subtitle: String, progress: Int?, bytesCurrent: Long?, bytesTotal: Long?) {
            startService(context, title, subtitle, progress, bytesCurrent, bytesTotal)
        }

        fun startService(context: Context, title: String, subtitle: String, progress: Int?, bytesCurrent: Long?, bytesTotal: Long?) {
            val intent = Intent(context, DownloadForegroundService::class.java)
            intent.putExtra("extra_title", title)
            intent.putExtra("extra_text", subtitle)
            // The separate boolean lets onStartCommand tell "no progress" apart from a progress of
            // 0.
            if (progress != null) {
                intent.putExtra("extra_has_progress", true)
                intent.putExtra("extra_progress", progress)
            } else {
                intent.putExtra("extra_has_progress", false)
            }
            // Byte counts are sent only when both are known and the total is positive; otherwise
            // onStartCommand reads its -1 defaults and buildNotification cannot use the bytes
            // branch.
            if (bytesCurrent != null && bytesTotal != null && bytesTotal > 0) {
                intent.putExtra("extra_bytes_current", bytesCurrent)
                intent.putExtra("extra_bytes_total", bytesTotal)
            }
            // A new start cancels any stop that stopService deferred earlier.
            stopRequested = false
            try {
                context.startService(intent)
            } catch (e: IllegalStateException) {
                // A plain start was refused; retry as a foreground service start.
                pendingStarts.incrementAndGet()
                try {
                    ContextCompat.startForegroundService(context, intent)
                } catch (sfe: IllegalStateException) {
                    // Undo the increment when the foreground start is also refused, since no
                    // onStartCommand will arrive to consume it and later stops would be deferred
                    // forever.
                    pendingStarts.updateAndGet { decrementClamped(it) }
                    Log.w("DownloadForegroundService", "Service start denied by Android", sfe)
                }
            }
        }

        fun stopService(context: Context) {
            // A foreground start is still outstanding, so record the stop and let onStartCommand
            // perform it once the count reaches zero.
            if (pendingStarts.get() > 0) {
                stopRequested = true
                return
            }
            val intent = Intent(context, DownloadForegroundService::class.java)
            context.stopService(intent)
        }
    }

    private lateinit var notificationManager: NotificationManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    /**
     * True only after startForeground succeeded; in onStartCommand it only selects the log
     * message.
     */
    private var isForeground = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        running = true

        // Promote to foreground immediately with a placeholder notification, before any start
        // command supplies real text.
        val placeholder = buildNotification("Downloading videos", "Preparing downloads...", null, -1, -1)
        val ok = startForegroundSafely(placeholder, false)
        // Without foreground status the service stops itself, and the locks are never acquired.
        if (!ok) {
            stopSelf()
            return
        }

        acquireLocks()
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseLocks()
        // Also clears the plain notification that startForegroundSafely posts under the same id
        // when promotion fails.
        notificationManager.cancel(1001)
        running = false
        isForeground = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra("extra_title") ?: "Downloading videos"
        val text = intent?.getStringExtra("extra_text") ?: "Preparing downloads…"
        val hasProgress = intent?.getBooleanExtra("extra_has_progress", false) ?: false
        // Progress stays null unless the caller set the flag, so buildNotification falls through
        // to bytes or indeterminate.
        val progress = if (hasProgress) intent?.getIntExtra("extra_progress", 0) else null
        val bytesCurrent = intent?.getLongExtra("extra_bytes_current", -1) ?: -1
        val bytesTotal = intent?.getLongExtra("extra_bytes_total", -1) ?: -1

        Log.d("DownloadForegroundService", "onStartCommand: title=$title subtitle=$text progress=$progress bytesCurrent=$bytesCurrent bytesTotal=$bytesTotal isForeground=$isForeground")
        val updateOnly = isForeground
        // startForeground is called on every command, so a rebuilt notification replaces the
        // current one under id 1001.
        val ok = startForegroundSafely(buildNotification(title, text, progress, bytesCurrent, bytesTotal), updateOnly)

        // Each start command consumes one pending start; a deferred stop runs once none remain.
        val remaining = pendingStarts.updateAndGet { decrementClamped(it) }
        if (!ok) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Example: two refused plain starts leave the count at 2, and stopService then sets
        // stopRequested. The first command brings the count to 1, and the second brings it to 0
        // and stops the service.
        if (remaining == 0 && stopRequested) {
            stopRequested = false
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Called when the foreground service type's time limit runs out. It drops foreground status,
     * removes the notification, frees the locks and stops.
     */
    override fun onTimeout(startId: Int, foregroundServiceType: Int) {
        running = false
        isForeground = false
        releaseLocks()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun buildNotification(title: String, text: String, progress: Int?, bytesCurrent: Long, bytesTotal: Long): Notification {
        val builder = NotificationCompat.Builder(this, "beta_downloads")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)

        var max = 0
        var current = 0
        var indeterminate = true

        // Percent takes precedence when it is in 0..100; for example, 150 is ignored and bytes are
        // tried instead.
        if (progress != null && (0..100).contains(progress)) {
            current = progress
            max = 100
            indeterminate = false
            Log.d("DownloadForegroundService", "buildNotification: Using percent progress=$progress")
        } else if (bytesTotal > 0 && bytesCurrent >= 0 && bytesCurrent <= bytesTotal && bytesTotal <= Int.MAX_VALUE) {
            max = bytesTotal.toInt()
            current = bytesCurrent.toInt()
            indeterminate = false
            Log.d("DownloadForegroundService", "buildNotification: Using bytes progress=$bytesCurrent/$bytesTotal")
        } else {
            Log.d("DownloadForegroundService", "buildNotification: Using indeterminate progress")
        }

        builder.setProgress(max, current, indeterminate)
        return builder.build()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from Android O; the id must match the one used in
        // buildNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "beta_downloads",
                "Video downloads",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Keeps video downloads running in the background"
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun acquireLocks() {
        val powerManager = getSystemService(Context.POWER_SERVICE) as? PowerManager
        wakeLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LorriDor:DownloadWakeLock")?.apply {
            // Not reference counted, so the single release in releaseLocks frees the lock however
            // often acquire ran.
            setReferenceCounted(false)
            acquire()
        }

        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        wifiLock = wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LorriDor:DownloadWifiLock")?.apply {
            setReferenceCounted(false)
            acquire()
        }
    }

    /**
     * Each lock is released only if it is held, errors are ignored, and the field is always
     * cleared. This lets onTimeout and onDestroy both call it.
     */
    private fun releaseLocks() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
        } finally {
            wakeLock = null
        }
        try {
            wifiLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
        } finally {
            wifiLock = null
        }
    }

    /**
     * Returns true when the service became or stayed foreground. On any failure, the same
     * notification is still shown as an ordinary notification under id 1001 and false is returned,
     * so callers stop the service.
     */
    private fun startForegroundSafely(notification: Notification, updateOnly: Boolean): Boolean {
        return try {
            startForeground(1001, notification)
            isForeground = true
            if (!updateOnly) {
                Log.d("DownloadForegroundService", "Started foreground service")
            } else {
                Log.d("DownloadForegroundService", "Updated foreground notification")
            }
            true
        } catch (fgse: ForegroundServiceStartNotAllowedException) {
            Log.w("DownloadForegroundService", "startForeground not allowed; posting notification without FGS", fgse)
            notificationManager.notify(1001, notification)
            isForeground = false
            false
        } catch (e: Exception) {
            Log.e("DownloadForegroundService", "startForeground failed; posting notification without FGS", e)
            notificationManager.notify(1001, notification)
            isForeground = false
            false
        }
    }
}
