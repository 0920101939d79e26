// Stand-in for React Native's headless task context, under the name the code gives: one per React
// context (e_2.g.a(ctx)); it numbers the tasks it starts, tells its listeners when one starts and
// finishes (on the UI thread, after the finishing call returns); j(id) says whether a task still
// runs and f(id) finishes it.
package v5

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.g_2
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class e_2 private constructor() {
  private val listeners = CopyOnWriteArraySet<g_2>()
  private val running = ConcurrentHashMap<Int, a_2>()
  private val lastId = AtomicInteger()

  fun addListener(listener: g_2) {
    listeners.add(listener)
  }

  fun removeListener(listener: g_2) {
    listeners.remove(listener)
  }

  fun hasActiveTasks(): Boolean = running.isNotEmpty()

  fun startTask(config: a_2): Int {
    val id = lastId.incrementAndGet()
    running[id] = config
    listeners.forEach { it.a(id) }
    return id
  }

  fun j(taskId: Int): Boolean = running.containsKey(taskId)

  fun f(taskId: Int) {
    if (running.remove(taskId) != null) UiThreadUtil.runOnUiThread { listeners.forEach { it.b(taskId) } }
  }

  companion object g {
    private val contexts = WeakHashMap<ReactApplicationContext, e_2>()

    fun a(context: ReactApplicationContext): e_2 = synchronized(contexts) { contexts.getOrPut(context) { e_2() } }
  }
}
