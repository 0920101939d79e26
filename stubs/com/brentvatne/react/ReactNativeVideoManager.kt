// Stand-in for the video player's plug-in registry: getInstance() is the one registry,
// registerPlugin(plugin) registers a plug-in once; the player asks the registered plug-ins.
package com.brentvatne.react

import com.brentvatne.exoplayer.RNVExoplayerPlugin
import java.util.concurrent.CopyOnWriteArraySet

class ReactNativeVideoManager private constructor() {
  val plugins = CopyOnWriteArraySet<RNVExoplayerPlugin>()

  fun registerPlugin(plugin: RNVExoplayerPlugin) {
    plugins.add(plugin)
  }

  companion object {
    private val registry = ReactNativeVideoManager()

    fun getInstance(): ReactNativeVideoManager = registry
  }
}
