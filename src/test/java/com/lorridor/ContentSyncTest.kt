/*
 * Checks ContentSync's foreground service through the driver. Start shows a notification with a
 * cancel action, holds a Wi-Fi lock and keeps a headless JS task active. Update rewrites the
 * notification, and stop ends all three. Every other way of stopping is reported once as a
 * contentSyncStopped event with a reason. The tests also cover the progress bounds, the delay
 * promise, the energy status map, the two settings screens and ExitAppModule.
 */
package com.lorridor

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class ContentSyncTest {
  private val driver = AppDriver()
  private val activity = driver.launch()

  /**
   * Null when the driver holds no controller for the service, that is, after it was stopped or
   * destroyed.
   */
  private fun service() = driver.services[ContentSyncService::class.java]?.get()

  private fun stopReasons() = driver.events("contentSyncStopped").map { (it as ReadableMap).getString("reason") }

  private fun Notification.progress() =
    Triple(extras.getInt(Notification.EXTRA_PROGRESS), extras.getInt(Notification.EXTRA_PROGRESS_MAX), extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))

  /**
   * The number of Wi-Fi locks held right now: 1 while syncing, 0 after stop.
   */
  private val wifiLocks get() = shadowOf(driver.app.getSystemService(Context.WIFI_SERVICE) as WifiManager).activeLockCount

  private val notifications get() = shadowOf(driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  @Test
  fun theServiceRunsWithItsNotificationLockAndTaskUntilStopped() {
    assertEquals(true, driver.call("ContentSync", "start", "Updating", "Lesson 1", 40).value)
    val service = service()!!
    val shown = shadowOf(service).lastForegroundNotification
    assertEquals(1002, shadowOf(service).lastForegroundNotificationId)
    assertEquals("beta_content_sync", shown.channelId)
    assertEquals("Updating", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Lesson 1", shown.extras.getString(Notification.EXTRA_TEXT))
    // A value of 40 shows as progress 40 of 100, determinate.
    assertEquals(Triple(40, 100, false), shown.progress())
    assertEquals(ContentSyncService.ACTION_CANCEL, shadowOf(shown.actions.single().actionIntent).savedIntent.action)
    assertEquals(1, wifiLocks)
    val tasks = HeadlessJsTaskContext.getInstance(driver.host.currentReactContext!!)
    assertTrue(tasks.hasActiveTasks())

    driver.call("ContentSync", "update", "Updating", "Lesson 2", 70)
    assertEquals("Lesson 2", notifications.getNotification(1002).extras.getString(Notification.EXTRA_TEXT))

    assertEquals(true, driver.call("ContentSync", "stop").value)
    assertFalse(tasks.hasActiveTasks())
    assertNull(service())
    assertEquals(0, wifiLocks)
    // A stop requested by JavaScript reports no reason.
    assertEquals(emptyList<String>(), stopReasons())
  }

  @Test
  fun eachWayOfStoppingIsReportedOnce() {
    // The cancel action only reports; JavaScript then stops the service.
    driver.call("ContentSync", "start", "t", "x", 0)
    // Sends the action's PendingIntent the way a tap would. Settle then delivers the service start
    // it records.
    shadowOf(service()!!).lastForegroundNotification.actions.single().actionIntent.send()
    driver.settle()
    assertEquals(listOf("cancel"), stopReasons())
    driver.call("ContentSync", "stop")

    // Destroyed by the system.
    driver.call("ContentSync", "start", "t", "x", 0)
    // Destroying the controller directly, with no stop request, plays the part of the system
    // ending the service.
    driver.services.remove(ContentSyncService::class.java)!!.destroy()
    assertEquals(listOf("cancel", "destroyed"), stopReasons())

    // Out of foreground time: "timeout" alone, though the service is then destroyed.
    driver.call("ContentSync", "start", "t", "x", 0)
    // The foreground time limit callback reports "timeout". The destroy that follows adds no
    // "destroyed".
    service()!!.onTimeout(0, 0)
    driver.settle()
    assertNull(service())
    assertEquals(listOf("cancel", "destroyed", "timeout"), stopReasons())

    // A refused foreground start.
    val refused = Robolectric.buildService(ContentSyncService::class.java).create().get()
    shadowOf(refused).setThrowInStartForeground(IllegalStateException("not allowed"))
    refused.onStartCommand(Intent(driver.app, ContentSyncService::class.java), 0, 1)
    assertTrue(shadowOf(refused).isStoppedBySelf)
    assertEquals(listOf("cancel", "destroyed", "timeout", "startFailed"), stopReasons())
  }

  @Test
  fun percentIsClampedAndMinusOneIsIndeterminate() {
    // A value of 150 shows a full bar at 100 of 100. A value of -1 shows an indeterminate bar at
    // 0.
    driver.call("ContentSync", "start", "t", "x", 150)
    assertEquals(Triple(100, 100, false), shadowOf(service()!!).lastForegroundNotification.progress())
    driver.call("ContentSync", "update", "t", "x", -1)
    assertEquals(Triple(0, 100, true), notifications.getNotification(1002).progress())
    driver.call("ContentSync", "stop")
  }

  @Test
  fun delayEnergyStatusAndSettings() {
    // Called without the driver's wait, so the promise stays open: still unsettled at 299 ms of
    // looper time, settled by 301.
    val delayed = driver.host.call("ContentSync", "delay", org.json.JSONArray(listOf(300)))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299))
    assertFalse(delayed.settled)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2))
    assertTrue(delayed.settled)

    shadowOf(driver.app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(driver.app.packageName, true)
    shadowOf(driver.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setBackgroundRestricted(true)
    shadowOf(driver.app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).setCurrentAppStandbyBucket(UsageStatsManager.STANDBY_BUCKET_RARE)
    notifications.setNotificationsEnabled(false)
    val status = (driver.call("ContentSync", "getEnergyStatus").value as ReadableMap).toHashMap()
    // Numbers come back through ReadableMap as doubles, so the standby bucket is compared as a
    // Double. lowPowerMode is null here.
    assertEquals(
      mapOf("platform" to "android", "ignoringBatteryOptimizations" to true, "backgroundRestricted" to true,
        "standbyBucket" to UsageStatsManager.STANDBY_BUCKET_RARE.toDouble(), "lowPowerMode" to null, "notificationsEnabled" to false,
        "manufacturer" to Build.MANUFACTURER),
      status,
    )

    assertEquals(true, driver.call("ContentSync", "openBatterySettings").value)
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    assertEquals(true, driver.call("ContentSync", "openAppSettings").value)
    val details = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
    assertEquals(Uri.fromParts("package", driver.app.packageName, null), details.data)
  }

  @Test
  fun exitAppEndsTheProcess() {
    driver.call("ExitAppModule", "exitApp")
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }
}
