// Stand-in for React Native's headless-task service base, under the name the code gives: l(intent)
// gives the task to run, a(id) is told when a task starts and b(id) when it finishes; the service
// stops itself once no task of it runs. The task runs on the stand-in host's React context.
package com.facebook.react

import android.app.Service
import android.content.Intent
import android.os.IBinder
import v5.a_2
import v5.e_2

abstract class g_2 : Service() {
  private var taskContext: e_2? = null

  protected open fun l(intent: Intent?): a_2? = null

  open fun a(startId: Int) {}

  open fun b(startId: Int) {
    if (taskContext?.hasActiveTasks() != true) stopSelf()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val config = l(intent) ?: return START_NOT_STICKY
    val context = e_2.g.a((application as ReactApplication).reactHost.start())
    taskContext = context
    context.addListener(this)
    context.startTask(config)
    return START_REDELIVER_INTENT
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    taskContext?.removeListener(this)
    super.onDestroy()
  }
}
