// Stand-in for React Native's headless-task service base: getTaskConfig(intent) gives the task to
// run, onHeadlessJsTaskStart(id) is told when a task starts and onHeadlessJsTaskFinish(id) when it
// finishes; the service stops itself once no task of it runs. The task runs on the stand-in host's
// React context.
package com.facebook.react

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

abstract class HeadlessJsTaskService : Service() {
  private var taskContext: HeadlessJsTaskContext? = null

  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  open fun onHeadlessJsTaskStart(taskId: Int) {}

  open fun onHeadlessJsTaskFinish(taskId: Int) {
    if (taskContext?.hasActiveTasks() != true) stopSelf()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = getTaskConfig(intent) ?: return START_NOT_STICKY
    val context = HeadlessJsTaskContext.getInstance((application as ReactApplication).reactHost.start())
    taskContext = context
    context.addTaskEventListener(this)
    context.startTask(config)
    return START_REDELIVER_INTENT
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    taskContext?.removeTaskEventListener(this)
    super.onDestroy()
  }
}
