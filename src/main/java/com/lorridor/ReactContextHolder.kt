package com.lorridor

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Holds the current [ReactApplicationContext] so that code outside of React
 * can send events to the JavaScript layer.
 *
 * [notifySyncStopped] emits only while the React instance is still active;
 * otherwise the event is dropped.
 */
object ReactContextHolder {

  /**
   * Set on the React thread and read from others; volatile makes a new context visible at once.
   */
  @Volatile
  private var context: ReactApplicationContext? = null

  fun setContext(context: ReactApplicationContext) {
    this.context = context
  }

  fun getContext(): ReactApplicationContext? = context

  /**
   * Removes the holder only if it still points to [context].
   */
  fun clearContext(context: ReactApplicationContext) {
    // Identity check, so a context torn down after a newer one was set cannot clear the newer one.
    if (this.context === context) {
      this.context = null
    }
  }

  /**
   * Emits the "contentSyncStopped" event to the JavaScript listeners,
   * provided there is still an active React instance.
   * Silently discards the event otherwise.
   */
  fun notifySyncStopped(reason: String) {
    // A local copy keeps a concurrent clearContext from nulling it between the check and the emit.
    val ctx = context ?: return
    if (!ctx.hasActiveReactInstance()) {
      return
    }
    val map = Arguments.createMap()
    map.putString("reason", reason)
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("contentSyncStopped", map)
  }
}
