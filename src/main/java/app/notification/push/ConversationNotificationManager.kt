/*
 * Posts one notification per Beacon conversation reply, using the conversation id as the
 * notification id, so a newer reply for the same conversation replaces the one shown. The helper
 * builds the base with a tap intent into the conversation screen. A reply action carrying the
 * conversation id and a dismiss action are then added before posting.
 */
package app.notification.push

import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.event.listener.AndroidNotifications
import app.notification.helper.NotificationHelper
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.push.receiver.ConversationNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity

class ConversationNotificationManager(
    private val context: Context,
    private val notificationHelper: NotificationHelper,
    private val stringResolver: StringResolver,
    private val androidNotifications: AndroidNotifications
) {

    companion object

    private fun addConversationReplyAction(
        conversationId: String,
        notificationId: Int,
        builder: NotificationCompat.Builder
    ) {
        // Both extras travel with the reply. Inside addReplyAction, the notification id also
        // becomes the pending intent's request code.
        val replyIntent = Intent(context, ConversationNotificationReplyReceiver::class.java).apply {
            action = "com.melvinia.beacon.ACTION_REPLY"
            putExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID", conversationId)
            putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
        }

        notificationHelper.addReplyAction(replyIntent, builder)
    }

    fun showConversationReply(
        notification: BeaconConversationReplyNotification
    ) {
        // toInt throws NumberFormatException when the conversation id is not a decimal number
        // within Int range.
        val notificationId = notification.conversationId.toInt()
        val channelId = stringResolver.conversationChannelId()

        val launchActivityIntent = ConversationActivity.intentForNotification(context, notification)
        val builder = notificationHelper.createNotificationBuilder(
            notification.title,
            notification.body,
            launchActivityIntent,
            channelId
        )

        addConversationReplyAction(notification.conversationId, notificationId, builder)
        notificationHelper.addDismissAction(notificationId, builder)

        androidNotifications.show(notificationId, builder.build())
    }

}
