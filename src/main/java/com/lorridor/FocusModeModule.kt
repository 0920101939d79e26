/*
 * Lets React Native control Do Not Disturb through the system NotificationManager. hasPermission
 * reports notification-policy access, and requestPermission opens the settings screen where the
 * user grants it. enable and disable switch the interruption filter between alarms-only and all,
 * rejecting with NO_PERMISSION when access is missing.
 */
package com.lorridor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FocusModeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "FocusModeModule"

  private fun getNotificationManager(): NotificationManager {
    val context = reactApplicationContext
    return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  @ReactMethod
  fun hasPermission(promise: Promise) {
    val granted = getNotificationManager().isNotificationPolicyAccessGranted
    promise.resolve(granted)
  }

  @ReactMethod
  fun requestPermission(promise: Promise) {
    try {
      val intent = Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
      // Needed because the activity is started from the application context rather than from an
      // activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
      // Resolves as soon as the settings screen opens; whether access was granted must be checked
      // afterwards with hasPermission.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("ERROR", e.message)
    }
  }

  @ReactMethod
  fun enable(promise: Promise) {
    val nm = getNotificationManager()
    if (!nm.isNotificationPolicyAccessGranted) {
      promise.reject("NO_PERMISSION", "DND access not granted")
      return
    }
    // Alarms-only mode silences other notifications while alarms still sound.
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
    promise.resolve(true)
  }

  @ReactMethod
  fun disable(promise: Promise) {
    val nm = getNotificationManager()
    if (!nm.isNotificationPolicyAccessGranted) {
      promise.reject("NO_PERMISSION", "DND access not granted")
      return
    }
    nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    promise.resolve(true)
  }

  @ReactMethod
  fun getCurrentFilter(promise: Promise) {
    // Resolves the raw NotificationManager filter constant as an integer; it does not need policy
    // access.
    promise.resolve(getNotificationManager().currentInterruptionFilter)
  }
}
