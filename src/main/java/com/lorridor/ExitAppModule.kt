/*
 * Exposes a React Native module named ExitAppModule whose exitApp method ends the app by killing
 * its own process.
 */
package com.lorridor

import android.os.Process

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ExitAppModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ExitAppModule"

  @ReactMethod
  fun exitApp() {
    Process.killProcess(Process.myPid())
  }
}
