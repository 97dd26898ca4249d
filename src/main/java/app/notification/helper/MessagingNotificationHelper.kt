/*
 * Adds the messaging parts to notifications: a mark-as-read action sent to MarkAsReadReceiver, a
 * reply action with a RemoteInput text field, and in-place updates of a conversation already
 * posted. updateNotification reads the MessagingStyle back out of the live Notification and copies
 * its messages into a platform MessagingStyle. It then appends the new message and reposts under
 * the same id through AndroidNotifications. A false result tells the caller that no style could be
 * recovered, so the caller must build a fresh notification.
 */
package app.notification.helper

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import app.event.listener.AndroidNotifications
import app.notification.push.ChatNotificationManager
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.push.receiver.MarkAsReadReceiver
import com.melvinia.beacon.ui.R

internal class MessagingNotificationHelper(
    context: Context,
    beaconColors: AvatarColors,
    stringResolver: StringResolver,
    private val androidNotifications: AndroidNotifications
) : BaseNotificationHelper(context, beaconColors, stringResolver) {

    /**
     * Returns null when the notification carries no MessagingStyle, and updateNotification turns
     * that into false. The rebuilt style belongs to the local Person from getPerson and keeps the
     * old conversation title.
     */
    private fun getMessagingStyleFromNotification(notification: Notification): Notification.MessagingStyle? {
        val messagingStyle = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)
        return messagingStyle?.let {
            val style = Notification.MessagingStyle(getPerson().name!!)
            style.setConversationTitle(it.conversationTitle)
            addMessagesToStyle(it.messages, style)
            style
        }
    }

    private fun addMessagesToStyle(
        messages: MutableList<NotificationCompat.MessagingStyle.Message>?,
        style: Notification.MessagingStyle
    ) {
        if (messages.isNullOrEmpty()) {
            return
        }

        // Only one message is removed per call. Five stored messages become four, and after
        // updateNotification appends the new one the style shows five. Six stored messages would
        // still keep five.
        if (messages.size > 4) {
            // Drop the oldest message
            messages.removeAt(0)
        }

        messages.forEach {
            style.addMessage(
                Notification.MessagingStyle.Message(
                    it.text,
                    it.timestamp,
                    it.sender
                )
            )
        }
    }

    override fun addDismissAction(notificationId: Int, builder: NotificationCompat.Builder) {
        val markAsReadIntent = Intent(context, MarkAsReadReceiver::class.java).apply {
            putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
        }

        // The notification id is the request code, so each notification keeps its own broadcast.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same id is used again.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            markAsReadIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        builder.addAction(
            NotificationCompat.Action
                .Builder(
                    android.R.drawable.ic_notification_clear_all,
                    stringResolver.markAsReadActionLabel(),
                    pendingIntent
                )
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                .build()
        )
    }

    override fun addReplyAction(
        messageReplyIntent: Intent,
        builder: NotificationCompat.Builder
    ) {
        val replyAction = stringResolver.replyActionLabel()

        // The reply receivers read the typed text under this key.
        val remoteInput = RemoteInput.Builder(ChatNotificationManager.replyKey).setLabel(replyAction).build()
        // The notification's id as the request code keeps each notification's reply intent,
        // with its extras, apart from the others'. RemoteInput fills the intent in, so it is mutable.
        val replyPendingIntent = PendingIntent.getBroadcast(
            context,
            messageReplyIntent.getIntExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, 0),
            messageReplyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        builder.addAction(
            NotificationCompat.Action.Builder(
                R.drawable.hs_beacon_notif_action_reply,
                replyAction,
                replyPendingIntent
            ).addRemoteInput(remoteInput).build()
        )
    }

    override fun updateNotification(
        activeNotification: Notification,
        id: Int,
        message: String,
        senderName: String
    ): Boolean {
        val style = getMessagingStyleFromNotification(activeNotification) ?: return false

        // recoverBuilder restores the posted notification's title, actions, intents and channel,
        // so only the style and the alert behavior change below.
        val builder = Notification.Builder.recoverBuilder(context, activeNotification)

        style.addMessage(
            Notification.MessagingStyle.Message(
                message.fromHtml(),
                System.currentTimeMillis(),
                senderName
            )
        )

        builder.setStyle(style)
        // Keeps the repost under the same id from sounding or vibrating a second time.
        builder.setOnlyAlertOnce(true)

        val newNotification = builder.build()
        androidNotifications.show(id, newNotification)

        return true
    }

}
