// Stand-in for React Native's headless task context: one per React context (getInstance(ctx)); it
// numbers the tasks it starts, tells its listeners when one starts and finishes (on the UI thread,
// after the finishing call returns); isTaskRunning(id) says whether a task still runs and
// finishTask(id) finishes it.
package com.facebook.react.jstasks

import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskContext private constructor() {
  private val listeners = CopyOnWriteArraySet<HeadlessJsTaskService>()
  private val running = ConcurrentHashMap<Int, HeadlessJsTaskConfig>()
  private val lastId = AtomicInteger()

  fun addTaskEventListener(listener: HeadlessJsTaskService) {
    listeners.add(listener)
  }

  fun removeTaskEventListener(listener: HeadlessJsTaskService) {
    listeners.remove(listener)
  }

  fun hasActiveTasks(): Boolean = running.isNotEmpty()

  fun startTask(config: HeadlessJsTaskConfig): Int {
    val id = lastId.incrementAndGet()
    running[id] = config
    listeners.forEach { it.onHeadlessJsTaskStart(id) }
    return id
  }

  fun isTaskRunning(taskId: Int): Boolean = running.containsKey(taskId)

  fun finishTask(taskId: Int) {
    if (running.remove(taskId) != null) UiThreadUtil.runOnUiThread { listeners.forEach { it.onHeadlessJsTaskFinish(taskId) } }
  }

  companion object {
    private val contexts = WeakHashMap<ReactApplicationContext, HeadlessJsTaskContext>()

    fun getInstance(context: ReactApplicationContext): HeadlessJsTaskContext =
      synchronized(contexts) { contexts.getOrPut(context) { HeadlessJsTaskContext() } }
  }
}
