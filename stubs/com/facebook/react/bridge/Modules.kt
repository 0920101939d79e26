// Stand-in for React Native's native-module base types (NativeModule, ReactContextBaseJavaModule,
// ReactApplicationContext, Promise, Callback, UiThreadUtil). The stand-in host in
// com.facebook.react.ReactHost creates the modules and hands their events on.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
  val reactApplicationContext: ReactApplicationContext
    get() = reactContext

  open fun getConstants(): Map<String, Any?>? = null

  override fun initialize() {}

  override fun invalidate() {}
}

/** The application context the modules share; events go to [emit] while the instance is active. */
class ReactApplicationContext(base: Context, private val emit: (String, Any?) -> Unit) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null

  @Volatile
  var active = true

  private val emitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> emit(name, data) }

  fun hasActiveReactInstance(): Boolean = active

  fun <T> getJSModule(type: Class<T>): T = type.cast(emitter)
}

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

fun interface Callback {
  fun invoke(vararg args: Any?)
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}
