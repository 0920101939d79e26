// Stand-in for React Native's ReactActivity and ReactActivityDelegate: the activity that shows the
// JavaScript app; it tells the application's ReactHost which activity is current.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

abstract class ReactActivity : Activity() {
  private val host: ReactHost
    get() = (application as ReactApplication).reactHost

  protected open fun getMainComponentName(): String? = null

  protected open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, getMainComponentName())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    createReactActivityDelegate().loadApp(host)
  }

  override fun onResume() {
    super.onResume()
    host.onHostResume(this)
  }

  override fun onDestroy() {
    host.onHostDestroy(this)
    super.onDestroy()
  }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  fun loadApp(host: ReactHost) = host.loadApp(activity, mainComponentName)
}
