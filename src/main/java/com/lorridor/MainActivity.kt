package com.lorridor

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import io.invertase.notifee.NotifeeApiModule

class MainActivity : ReactActivity() {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = NotifeeApiModule.getMainComponent("LorriDor")

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, getMainComponentName(), fabricEnabled)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and window background are set before super.onCreate so the launch look is in
        // place when the window is first drawn.
        setTheme(R.style.Theme_Launch)

        val config = LaunchThemeHelper.loadConfig(this)
        window.setBackgroundDrawable(LaunchThemeHelper.createBackgroundDrawable(this, config))

        // Passing null discards any saved instance state, so the activity always starts fresh.
        super.onCreate(null)

        LaunchThemeHelper.applySystemBarAppearance(this, config)
        ImmersiveModeModule.applyHiddenBars(this)
        // FLAG_SECURE blocks screenshots and display on non-secure screens. It is set again in
        // onResume.
        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
    }

    override fun onResume() {
        super.onResume()

        window.setFlags(
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
            android.view.WindowManager.LayoutParams.FLAG_SECURE,
        )
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive mode is reapplied whenever focus returns, because the system bars may have
            // been shown while focus was away.
            ImmersiveModeModule.applyHiddenBars(this)
        }
    }
}
