/*
 * Controls Android system bars from React Native under the module name ImmersiveMode. Per-bar
 * hidden preferences are kept in the display_prefs SharedPreferences file, and both default to
 * hidden. The setters save a preference and then hide or show that bar. setImmersive hides every
 * bar, or restores the bars to what the preferences allow. Window changes run on the UI thread of
 * the current activity.
 */
package com.lorridor

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ImmersiveModeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ImmersiveMode"

  /**
   * Computed when React Native asks for the module constants; later changes should be read with
   * getStatusBarHidden.
   */
  override fun getConstants(): Map<String, Any> = mapOf(
    "statusBarHidden" to BarPreferences.isStatusBarHidden(reactApplicationContext)
  )

  @ReactMethod
  fun getStatusBarHidden(promise: Promise) {
    promise.resolve(BarPreferences.isStatusBarHidden(reactApplicationContext))
  }

  @ReactMethod
  fun getNavigationBarHidden(promise: Promise) {
    promise.resolve(BarPreferences.isNavigationBarHidden(reactApplicationContext))
  }

  @ReactMethod
  fun setStatusBarHidden(hidden: Boolean, promise: Promise) {
    saveBarPreference(KEY_STATUS_BAR_HIDDEN, WindowInsetsCompat.Type.statusBars(), hidden, promise)
  }

  @ReactMethod
  fun setNavigationBarHidden(hidden: Boolean, promise: Promise) {
    saveBarPreference(KEY_NAV_BAR_HIDDEN, WindowInsetsCompat.Type.navigationBars(), hidden, promise)
  }

  @ReactMethod
  fun setImmersive(immersive: Boolean, promise: Promise) {
    // Without a foreground activity nothing changes, and the promise resolves false instead of
    // rejecting.
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(false)
      return
    }

    activity.runOnUiThread {
      try {
        val window = activity.window
        val controller = WindowInsetsControllerCompat(window, window.decorView)

        if (immersive) {
          // On Android P and later, lets content extend into the display cutout while the bars are
          // hidden.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
              WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
          }

          WindowCompat.setDecorFitsSystemWindows(window, false)
          controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
          // Show only the bars the user has not chosen to keep hidden.
          val barsToShow = WindowInsetsCompat.Type.systemBars() and
            BarPreferences.computeHiddenFlags(activity).inv()

          // Example: the status bar is preferred hidden and the navigation bar is not, so only
          // navigation bars are shown. If both are preferred hidden, the mask is 0 and show is
          // skipped.
          if (barsToShow != 0) {
            controller.show(barsToShow)
          }
          // Re-hides the preferred bars in case they were visible.
          BarPreferences.applyHiddenBars(activity)
          val statusBarHidden = BarPreferences.isStatusBarHidden(activity)
          // Content fits inside the system windows only when the status bar is visible.
          WindowCompat.setDecorFitsSystemWindows(window, !statusBarHidden)

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
              if (statusBarHidden)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
              else
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            window.attributes = lp
          }
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("immersive_mode_error", e)
      }
    }
  }

  private fun saveBarPreference(
    key: String,
    barTypes: Int,
    hidden: Boolean,
    promise: Promise
  ) {
    val prefs = reactApplicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // The preference is written before the activity check, so it persists even when no window can
    // be updated now.
    prefs.edit().putBoolean(key, hidden).apply()

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.resolve(true)
      return
    }

    activity.runOnUiThread {
      try {
        // Hiding reapplies every preferred-hidden bar, including the other type, while showing
        // affects only this bar type.
        if (hidden) {
          BarPreferences.applyHiddenBars(activity)
        } else {
          WindowInsetsControllerCompat(activity.window, activity.window.decorView).show(barTypes)
        }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("system_bar_error", e)
      }
    }
  }

  companion object BarPreferences {
    private const val PREFS_NAME = "display_prefs"
    private const val KEY_STATUS_BAR_HIDDEN = "status_bar_hidden"
    private const val KEY_NAV_BAR_HIDDEN = "navigation_bar_hidden"

    /**
     * Missing keys default to true, so a fresh install treats both bars as hidden.
     */
    fun isStatusBarHidden(context: Context): Boolean =
      context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_STATUS_BAR_HIDDEN, true)

    fun isNavigationBarHidden(context: Context): Boolean =
      context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getBoolean(KEY_NAV_BAR_HIDDEN, true)

    /**
     * Combines the inset type masks of the bars preferred hidden; the result is 0 when neither is.
     */
    private fun computeHiddenFlags(context: Context): Int {
      var flags = 0
      if (isNavigationBarHidden(context))
        flags = flags or WindowInsetsCompat.Type.navigationBars()
      if (isStatusBarHidden(context))
        flags = flags or WindowInsetsCompat.Type.statusBars()
      return flags
    }

    fun applyHiddenBars(activity: Activity) {
      val hidden = computeHiddenFlags(activity)
      // Returns with no change when nothing is preferred hidden; this method never shows bars.
      if (hidden == 0) return
      val controller = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
      controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
      controller.hide(hidden)
    }
  }
}
