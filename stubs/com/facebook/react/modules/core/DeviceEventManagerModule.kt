// Stand-in for React Native's DeviceEventManagerModule: its RCTDeviceEventEmitter hands an event to
// the JavaScript side, which here is whatever listens on the stand-in host.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
