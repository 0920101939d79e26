package com.lorridor

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Foreground-service controls and energy diagnostics for the JS side.
 * - start/stop/update: drive [ContentSyncService].
 * - delay: resolves the promise after the given number of milliseconds.
 * - getEnergyStatus / openBatterySettings / openAppSettings: report the OS
 *   energy settings and deep-link to the matching system screens.
 */
class ContentSyncModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Main-looper handler shared by every delay() call, so invalidate can drop all pending callbacks
   * at once; promises still pending then are never settled.
   */
  private val timerHandler = Handler(Looper.getMainLooper())

  override fun getName(): String = NAME

  override fun initialize() {
    super.initialize()
    // The service reads this holder to emit stop events and finish its tasks, and it does
    // neither while the holder has no context.
    ReactContextHolder.setContext(reactContext)
  }

  override fun invalidate() {
    // Cancel any pending delay() callbacks before clearing the context.
    timerHandler.removeCallbacksAndMessages(null)
    ReactContextHolder.clearContext(reactContext)
    super.invalidate()
  }

  @ReactMethod
  fun start(title: String, text: String, percent: Double, promise: Promise) {
    val context = reactContext.applicationContext
    // percent is truncated by toInt, so 42.9 becomes 42. This resolves false when the OS refuses
    // the start.
    promise.resolve(
      ContentSyncService.startService(
        context,
        title,
        text,
        percent.toInt()
      )
    )
  }

  @ReactMethod
  fun stop(promise: Promise) {
    val context = reactContext.applicationContext
    ContentSyncService.stopService(context)
    // Resolves true even when no service was running.
    promise.resolve(true)
  }

  @ReactMethod
  fun update(title: String, text: String, percent: Double) {
    val context = reactContext.applicationContext
    ContentSyncService.updateNotification(
      context,
      title,
      text,
      percent.toInt()
    )
  }

  @ReactMethod
  fun delay(ms: Double, promise: Promise) {
    // A negative ms is clamped to 0, so the promise resolves on the next main-loop pass.
    timerHandler.postDelayed(
      { promise.resolve(null) },
      ms.toLong().coerceAtLeast(0)
    )
  }

  /**
   * addListener and removeListeners stay empty: NativeEventEmitter on the JS side expects these
   * methods to exist.
   */
  @ReactMethod
  fun addListener(eventName: String) {
  }

  @ReactMethod
  fun removeListeners(count: Double) {
  }

  /**
   * Snapshot of the OS "energy" settings that can block background work.
   * `backgroundRestricted` and `standbyBucket` need API 28+ (null below);
   * `lowPowerMode` is always null.
   */
  @ReactMethod
  fun getEnergyStatus(promise: Promise) {
    try {
      val context = reactContext.applicationContext
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val map = Arguments.createMap()
      map.putString("platform", "android")
      map.putBoolean(
        "ignoringBatteryOptimizations",
        powerManager.isIgnoringBatteryOptimizations(context.packageName)
      )
      // isBackgroundRestricted and appStandbyBucket exist only from API 28; below that, both keys
      // are null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val activityManager =
          context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        map.putBoolean("backgroundRestricted", activityManager.isBackgroundRestricted)
        val usageStatsManager =
          context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        map.putInt("standbyBucket", usageStatsManager.appStandbyBucket)
      } else {
        map.putNull("backgroundRestricted")
        map.putNull("standbyBucket")
      }
      map.putNull("lowPowerMode")
      map.putBoolean(
        "notificationsEnabled",
        NotificationManagerCompat.from(context).areNotificationsEnabled()
      )
      map.putString("manufacturer", Build.MANUFACTURER)
      promise.resolve(map)
    } catch (error: Exception) {
      // Any failure while reading a service rejects the whole snapshot, so no partial map is
      // returned.
      promise.reject("ENERGY_STATUS_ERROR", error.message, error)
    }
  }

  /** Opens the battery-optimization settings, falling back to the app's details page. */
  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    // The app details page is tried only when the first launch throws.
    val opened = launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) ||
      launch(
        Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", reactContext.packageName, null)
        )
      )
    promise.resolve(opened)
  }

  /** Open the app's system settings page. */
  @ReactMethod
  fun openAppSettings(promise: Promise) {
    val opened = launch(
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", reactContext.packageName, null)
      )
    )
    promise.resolve(opened)
  }

  private fun launch(intent: Intent): Boolean {
    return try {
      // NEW_TASK is needed when the application context starts the activity, which happens when no
      // activity is current.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val activity = reactContext.currentActivity
      if (activity != null) activity.startActivity(intent) else reactContext.startActivity(intent)
      true
    } catch (error: Exception) {
      Log.w("ContentSync", "Could not open settings", error)
      false
    }
  }

  companion object {
    const val NAME = "ContentSync"
  }
}
