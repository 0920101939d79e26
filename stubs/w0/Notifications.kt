// Stand-in for the notification helpers under the names the code gives, handing on to androidx.core:
// n_2.e_2 is a NotificationCompat.Builder, y_2.a is ServiceCompat.startForeground and r_2 is
// NotificationManagerCompat.
package w0

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

object n_2 {
  class e_2(context: Context, channelId: String) {
    private val builder = NotificationCompat.Builder(context, channelId)

    fun K(icon: Int) = apply { builder.setSmallIcon(icon) }

    fun p(title: CharSequence?) = apply { builder.setContentTitle(title) }

    fun o(text: CharSequence?) = apply { builder.setContentText(text) }

    fun i(category: String?) = apply { builder.setCategory(category) }

    fun D(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

    fun E(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

    fun F(priority: Int) = apply { builder.setPriority(priority) }

    fun u(behavior: Int) = apply { builder.setForegroundServiceBehavior(behavior) }

    fun n(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

    fun a(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply { builder.addAction(icon, title, intent) }

    fun G(max: Int, progress: Int, indeterminate: Boolean) = apply { builder.setProgress(max, progress, indeterminate) }

    fun d(): Notification = builder.build()
  }
}

object y_2 {
  @JvmStatic
  fun a(service: Service, id: Int, notification: Notification, foregroundServiceType: Int) =
    ServiceCompat.startForeground(service, id, notification, foregroundServiceType)
}

class r_2 private constructor(private val manager: NotificationManagerCompat) {
  fun a(): Boolean = manager.areNotificationsEnabled()

  companion object {
    @JvmStatic
    fun i(context: Context) = r_2(NotificationManagerCompat.from(context))
  }
}
