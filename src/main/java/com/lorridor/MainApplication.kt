/*
 * Builds the React Native host from autolinked packages plus the app's own native packages, and
 * loads React Native when the application is created.
 */
package com.lorridor

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.defaults.DefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built on first access and then reused.
   */
  override val reactHost: ReactHost by lazy {
    createReactHost(this)
  }

  private fun createReactHost(application: Application): ReactHost {
    val packages = PackageList(application).packages.apply {
      add(VideoEncryptionPackage())
      add(VideoTransferPackage())
      add(BackgroundDownloadPackage())
      add(ContentSyncPackage())
      add(SecurityDetectionPackage())
      add(ExitAppPackage())
      add(MigrationCodeReaderPackage())
      add(FocusModePackage())
      add(ImmersiveModePackage())
      add(LaunchThemePackage())
    }

    return DefaultReactHost.getDefaultReactHost(
        applicationContext,
        packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // React Native is loaded before EncryptedVideoHandler.register() runs.
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    EncryptedVideoHandler.register()
  }
}
