/*
 * Covers LaunchTheme, ImmersiveMode, FocusModeModule, MigrationCodeReader and
 * CryptoWrapperException.wrapAndThrow. Applied launch theme colours repaint the current window and
 * are saved for the next MainActivity. Immersive settings are saved and applied to the window.
 * Focus mode needs notification policy access. The migration code is read through a content
 * provider defined here, whose answers each case sets.
 */
package com.lorridor

import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.provider.Settings
import android.view.WindowInsets
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.crypto.errors.CryptoWrapperException
import com.facebook.react.bridge.ReadableMap
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenModulesTest {
  private val driver = AppDriver()

  /**
   * The order matters: each name gets 0xff102030 plus its index, so background is 0xff102030 and
   * backgroundSoft is 0xff102031.
   */
  private val colours = listOf("background", "backgroundSoft", "frameFill", "frameBorder", "frameHighlight", "tileStart", "tileEnd")

  /**
   * Reads the gradient colours of the first background layer as a list.
   */
  private fun gradientOf(activity: MainActivity) =
    ((activity.window.decorView.background as LayerDrawable).getDrawable(0) as GradientDrawable).colors!!.toList()

  @Test
  fun aLaunchThemeIsAppliedNowAndDrawnAtTheNextStart() {
    val activity = driver.launch()
    val config = mapOf("mode" to "darkRose", "dark" to true) + colours.mapIndexed { i, name -> name to (0xff102030.toInt() + i) }
    driver.call("LaunchTheme", "apply", config)
    // Applying the theme repaints the current window at once, as a plain colour of the background
    // value.
    assertEquals(0xff102030.toInt(), (activity.window.decorView.background as ColorDrawable).color)
    assertEquals("darkRose", driver.host.getConstants("LaunchTheme")!!["mode"])

    val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // A new activity draws the saved colours in the same order as with nothing saved:
    // backgroundSoft, then background twice.
    assertEquals(listOf(0xff102031.toInt(), 0xff102030.toInt(), 0xff102030.toInt()), gradientOf(next))
    assertEquals(5, (next.window.decorView.background as LayerDrawable).numberOfLayers)
    // With the saved dark flag, the status bar icons are not set light.
    assertFalse(WindowCompat.getInsetsController(next.window, next.window.decorView).isAppearanceLightStatusBars)
  }

  @Test
  fun withNothingSavedANightStartUsesTheNightColours() {
    // With the night qualifier and nothing saved, the gradient uses the night resource colours and
    // the icons are not set light.
    RuntimeEnvironment.setQualifiers("+night")
    val activity = driver.launch()
    val background = ContextCompat.getColor(activity, R.color.background)
    assertEquals(0xff121212.toInt(), background)
    assertEquals(listOf(ContextCompat.getColor(activity, R.color.backgroundSoft), background, background), gradientOf(activity))
    assertFalse(WindowCompat.getInsetsController(activity.window, activity.window.decorView).isAppearanceLightStatusBars)
    // There is no mode constant until a theme has been applied.
    assertNull(driver.host.getConstants("LaunchTheme")!!["mode"])
  }

  @Test
  fun immersiveModeSavesAndAppliesTheHiddenBars() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val statusBarShown = { activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0 }
    // Both bars start out hidden, and the constant agrees with the getters.
    assertEquals(true, driver.host.getConstants("ImmersiveMode")!!["statusBarHidden"])
    assertEquals(true, driver.call("ImmersiveMode", "getStatusBarHidden").value)
    assertEquals(true, driver.call("ImmersiveMode", "getNavigationBarHidden").value)
    assertFalse(statusBarShown())

    driver.call("ImmersiveMode", "setStatusBarHidden", false)
    assertEquals(false, driver.call("ImmersiveMode", "getStatusBarHidden").value)
    assertTrue(statusBarShown())
    // Once the status bar is shown by the setting, regaining focus no longer hides it.
    activity.onWindowFocusChanged(true)
    assertTrue(statusBarShown())

    assertEquals(true, driver.call("ImmersiveMode", "setImmersive", true).value)
    assertFalse(statusBarShown())
    assertEquals(true, driver.call("ImmersiveMode", "setImmersive", false).value)
    assertTrue(statusBarShown())

    // After the activity is destroyed, setImmersive resolves false.
    controller.pause().stop().destroy()
    assertEquals(false, driver.call("ImmersiveMode", "setImmersive", true).value)
  }

  @Test
  fun focusModeNeedsAccessThenSwitchesTheFilter() {
    driver.launch()
    val manager = shadowOf(driver.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    // Without policy access, enable and disable reject with NO_PERMISSION. requestPermission opens
    // the policy access settings screen.
    assertEquals(false, driver.call("FocusModeModule", "hasPermission").value)
    assertEquals("NO_PERMISSION", driver.call("FocusModeModule", "enable").errorCode)
    assertEquals("NO_PERMISSION", driver.call("FocusModeModule", "disable").errorCode)
    driver.call("FocusModeModule", "requestPermission")
    assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(driver.app).nextStartedActivity.action)

    manager.setNotificationPolicyAccessGranted(true)
    assertEquals(true, driver.call("FocusModeModule", "enable").value)
    // enable switches the interruption filter to alarms, and disable sets it back to all.
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, driver.call("FocusModeModule", "getCurrentFilter").value)
    driver.call("FocusModeModule", "disable")
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, driver.call("FocusModeModule", "getCurrentFilter").value)
  }

  /** The old app's provider: answers with [rows] under [columns], or throws [failure]. */
  class OldAppProvider : ContentProvider() {
    /**
     * Companion fields let a test change the provider's answers between reads without building it
     * again.
     */
    companion object {
      var columns = arrayOf("code", "email", "expires_at", "created_at")
      var rows = listOf<Array<Any?>>()
      var failure: RuntimeException? = null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
      failure?.let { throw it }
      return MatrixCursor(columns).apply { rows.forEach { addRow(it) } }
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
  }

  @Test
  fun theMigrationCodeComesFromTheOldAppWhileItIsValid() {
    driver.launch()
    fun read() = driver.call("MigrationCodeReader", "getMigrationCodeFromOldApp")
    assertNull(read().value)
    // Before the provider is registered the read resolves null. Registering it under this
    // authority makes it reachable.
    Robolectric.buildContentProvider(OldAppProvider::class.java).create(ProviderInfo().apply { authority = "net.betasy.client.migration.provider" })

    val future = System.currentTimeMillis() + 60_000
    // A row with a future expiry maps to code, email, expiresAt and createdAt, with the numbers
    // coming back as doubles.
    OldAppProvider.rows = listOf(arrayOf("AB12", "a@b.c", future, 1000L))
    assertEquals(mapOf("code" to "AB12", "email" to "a@b.c", "expiresAt" to future.toDouble(), "createdAt" to 1000.0), (read().value as ReadableMap).toHashMap())
    // An expiry in the past gives null, and so do missing columns and an empty result.
    OldAppProvider.rows = listOf(arrayOf("AB12", "a@b.c", 1000L, 1000L))
    assertNull(read().value)
    OldAppProvider.columns = arrayOf("code", "expires_at")
    OldAppProvider.rows = listOf(arrayOf("AB12", future))
    assertNull(read().value)
    OldAppProvider.rows = emptyList()
    assertNull(read().value)
    // A SecurityException from the provider resolves null. Any other failure rejects with
    // MIGRATION_CODE_READ_ERROR.
    OldAppProvider.failure = SecurityException("not exported")
    assertNull(read().value)
    OldAppProvider.failure = IllegalStateException("broken")
    assertEquals("MIGRATION_CODE_READ_ERROR", read().errorCode)
    // Reset, so the static failure does not carry over into later reads.
    OldAppProvider.failure = null
  }

  @Test
  fun wrapAndThrowPassesItsOwnTypeAndWrapsTheRest() {
    // Null returns without throwing. An exception of its own type is rethrown as is. Anything else
    // is wrapped with the message "Wrapped error: " plus the cause's message, keeping the original
    // as the cause.
    CryptoWrapperException.wrapAndThrow(null)
    val own = CryptoWrapperException("own")
    assertSame(own, runCatching { CryptoWrapperException.wrapAndThrow(own) }.exceptionOrNull())
    val cause = IOException("disk")
    val wrapped = runCatching { CryptoWrapperException.wrapAndThrow(cause) }.exceptionOrNull() as CryptoWrapperException
    assertEquals("Wrapped error: disk", wrapped.message)
    assertSame(cause, wrapped.cause)
  }
}
