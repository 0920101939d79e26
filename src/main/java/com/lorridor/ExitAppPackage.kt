/*
 * Gives the React host one native module, ExitAppModule, built with the shared React context, and
 * no view managers, so this package adds no native views.
 */
package com.lorridor

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ExitAppPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new module; the host stores it under its getName(), so a later module
        // with the same name would replace it.
        return listOf(
            ExitAppModule(reactContext),
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
