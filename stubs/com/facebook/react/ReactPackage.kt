// Stand-in for React Native's ReactPackage, ReactApplication, PackageList and
// ReactNativeApplicationEntryPoint.
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/** Autolinking's list of the JavaScript libraries' packages: none is linked here. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  /** The real one loads React Native's native libraries; the stand-in host needs none. */
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
