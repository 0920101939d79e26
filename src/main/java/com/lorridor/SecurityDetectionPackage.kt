/*
 * Exposes SecurityDetectionModule to React Native as this package's only native module. It
 * contributes no views.
 */
package com.lorridor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SecurityDetectionPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(SecurityDetectionModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    // The package has no custom views, so the list is empty.
    return emptyList()
  }
}
