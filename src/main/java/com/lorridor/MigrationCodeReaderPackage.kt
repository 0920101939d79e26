/*
 * Registers MigrationCodeReaderModule as the one native module React Native gets from this
 * package, and supplies no view managers because no custom views are exposed.
 */
package com.lorridor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MigrationCodeReaderPackage : ReactPackage {
  override fun createNativeModules(
    reactContext: ReactApplicationContext
  ): List<NativeModule> =
    listOf(MigrationCodeReaderModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext
  ): List<ViewManager<*, *>> =
    emptyList()
}
