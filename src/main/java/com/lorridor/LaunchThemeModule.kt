/*
 * Exposes the launch theme to JavaScript under the name "LaunchTheme". The stored mode is exported
 * as a constant, and apply builds a full config from a JS map, saves it and applies it to the
 * current activity.
 */
package com.lorridor

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class LaunchThemeModule(
    private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "LaunchTheme"

    override fun getConstants(): Map<String, Any?> {
        return mapOf(
            "mode" to LaunchThemeHelper.loadMode(reactContext),
        )
    }

    @ReactMethod
    fun apply(config: ReadableMap) {
        // Every key is read from the map. The config is saved before the activity check, so the
        // next launch uses it even when no activity is attached.
        val themeConfig = LaunchThemeHelper.Config(
            mode = config.getString("mode"),
            dark = config.getBoolean("dark"),
            background = config.getInt("background"),
            backgroundSoft = config.getInt("backgroundSoft"),
            frameFill = config.getInt("frameFill"),
            frameBorder = config.getInt("frameBorder"),
            frameHighlight = config.getInt("frameHighlight"),
            tileStart = config.getInt("tileStart"),
            tileEnd = config.getInt("tileEnd"),
        )

        LaunchThemeHelper.saveConfig(reactContext, themeConfig)

        val activity = reactContext.currentActivity ?: return
        // Window and splash calls are posted to the UI thread, because React methods are called
        // off it.
        activity.runOnUiThread {
            LaunchThemeHelper.applyTheme(activity, themeConfig)
        }
    }
}
