/*
 * Declares what the notification managers need from a helper: a base builder, dismiss and reply
 * actions attached to it, an in-place update of a posted notification, and the local messaging
 * Person.
 */
package app.notification.helper

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

interface NotificationHelper {
    fun createNotificationBuilder(
        title: String,
        body: String,
        onPressLaunchActivityIntent: Intent,
        channelId: String
    ): NotificationCompat.Builder

    fun addDismissAction(notificationId: Int, builder: NotificationCompat.Builder)

    fun addReplyAction(messageReplyIntent: Intent, builder: NotificationCompat.Builder)

    /**
     * In both implementations shown, false means nothing was reposted, and callers then build a
     * new notification.
     */
    fun updateNotification(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean

    fun getPerson(): Person

    companion object

}
