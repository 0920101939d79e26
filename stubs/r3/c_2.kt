// Stand-in for the video player's plug-in registry, under the name the code gives: c_2.d.a() is the
// one registry, n(plugin) registers a plug-in once; the player asks the registered plug-ins.
package r3

import com.brentvatne.exoplayer.C_2
import java.util.concurrent.CopyOnWriteArraySet

class c_2 private constructor() {
  val plugins = CopyOnWriteArraySet<C_2>()

  fun n(plugin: C_2) {
    plugins.add(plugin)
  }

  companion object d {
    private val registry = c_2()

    fun a(): c_2 = registry
  }
}
