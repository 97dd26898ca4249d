/*
 * Wraps NotificationManagerCompat for the SDK. show makes sure the notification's channel exists
 * before posting, and activeNotification reads back a posted notification by its id.
 */
package app.event.listener

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat

/** Posts, finds and clears the SDK's notifications; a notification's channel is made when missing. */
class AndroidNotifications(private val context: Context) {
    private val manager = NotificationManagerCompat.from(context)

    fun show(id: Int, notification: Notification) {
        val channelId = notification.channelId
        // A channel made here has high importance and uses its id as its name. An existing channel
        // is left as it is, and a notification without a channel id is posted directly.
        if (channelId != null && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_HIGH).setName(channelId).build()
            )
        }
        manager.notify(id, notification)
    }

    /**
     * Matches on id alone among the app's active notifications, and gives null when none has that
     * id.
     */
    fun activeNotification(id: Int): Notification? =
        context.getSystemService(NotificationManager::class.java).activeNotifications.firstOrNull { it.id == id }?.notification

    fun clear(id: Int) = manager.cancel(id)

    fun clearAll() = manager.cancelAll()
}
