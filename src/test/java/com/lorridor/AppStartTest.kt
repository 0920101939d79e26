/*
 * Checks what a single MainActivity launch sets up. That covers the registered native module
 * names, the main component, the video plugin and the launch theme. It also covers a five-layer
 * background drawn from the resource colours, light status bar icons, system bars that are hidden
 * and hidden again on focus, and FLAG_SECURE being restored on resume.
 */
package com.lorridor

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.brentvatne.react.ReactNativeVideoManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartRegistersEverythingAndLaunchesTheSecureLaunchScreen() {
    val driver = AppDriver()
    // Built directly instead of through driver.launch, so the controller is kept for the pause and
    // resume further down.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()

    // Sorted, so the check does not depend on the order in which the packages register their
    // modules.
    assertEquals(
      listOf("BackgroundDownload", "ContentSync", "ExitAppModule", "FocusModeModule", "ImmersiveMode", "LaunchTheme",
        "MigrationCodeReader", "SecurityDetection", "VideoEncryption", "VideoTransfer"),
      driver.host.moduleNames.sorted(),
    )
    assertEquals("LorriDor", driver.host.mainComponentName)
    assertTrue(ReactNativeVideoManager.getInstance().plugins.any { it is EncryptedVideoHandler })
    assertEquals(R.style.Theme_Launch, shadowOf(activity).callGetThemeResId())

    // Nothing saved: the background is drawn from the colours in res, dark icons on the light theme.
    val background = activity.window.decorView.background as LayerDrawable
    assertEquals(5, background.numberOfLayers)
    // The first layer's gradient has three stops: backgroundSoft, then background twice.
    assertArrayEquals(
      intArrayOf(ContextCompat.getColor(activity, R.color.backgroundSoft), ContextCompat.getColor(activity, R.color.background),
        ContextCompat.getColor(activity, R.color.background)),
      (background.getDrawable(0) as GradientDrawable).colors,
    )
    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    assertTrue(bars.isAppearanceLightStatusBars)

    // The user's hidden bars (both, by default) are hidden, and hidden again when focus returns.
    val statusBarVisible = { activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0 }
    assertFalse(statusBarVisible())
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
    // The bars are shown by hand first, so the next step proves that regaining focus hides them
    // again, not that they were never shown.
    bars.show(WindowInsetsCompat.Type.systemBars())
    assertTrue(statusBarVisible())
    activity.onWindowFocusChanged(true)
    assertFalse(statusBarVisible())

    val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
    assertTrue(secure())
    // The flag is cleared by hand, so the check after pause and resume shows it is set again on
    // resume rather than left over from creation.
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    controller.pause().resume()
    assertTrue(secure())
  }
}
