/*
 * Posts chat notifications for replies, inactivity and chat endings, keyed by a non-negative hash
 * of the chat id so later events for a chat reuse its notification. A reply first tries
 * NotificationHelper.updateNotification on an active notification. If that fails, or no
 * notification is shown, it builds a MessagingStyle notification with the agent as sender and adds
 * dismiss and reply actions. Base builders all come from createBuilder, which uses the chat
 * channel and opens the chat screen on tap.
 */
package app.notification.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import app.event.listener.AndroidNotifications
import app.notification.helper.NotificationHelper
import app.notification.model.ChatEndedNotification
import app.notification.model.ChatReplyNotification
import app.notification.model.InactivityNotification
import com.bumptech.glide.Glide
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.fromHtml
import com.melvinia.beacon.internal.presentation.push.receiver.ChatNotificationReplyReceiver
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivity
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsActivity
import kotlin.math.absoluteValue
import timber.log.Timber

class ChatNotificationManager(
    private val context: Context,
    private val notificationHelper: NotificationHelper,
    private val stringResolver: StringResolver,
    private val androidNotifications: AndroidNotifications
) {
    companion object {
        /**
         * The RemoteInput key of the reply action that MessagingNotificationHelper.addReplyAction adds.
         */
        val replyKey = "com.melvinia.beacon.NOTIFICATION_KEY_REPLY"
    }

    /**
     * Waits on the calling thread for Glide's result. Any failure is logged and gives null, so the
     * person is built without an icon.
     */
    private fun downloadBitmap(url: String): Bitmap? =
        try {
            val target = Glide.with(context).asBitmap().load(url).submit()
            val result = target.get()
            Glide.with(context).clear(target)
            result
        } catch (t: Throwable) {
            Timber.e(t, "Error downloading agent avatar $url")
            null
        }

    private fun createBuilder(
        title: String,
        body: String
    ): NotificationCompat.Builder {
        val chatIntent = ChatActivity.chatNotificationsIntent(context)
        return notificationHelper.createNotificationBuilder(
            title,
            body,
            chatIntent,
            stringResolver.chatChannelId()
        )
    }

    /**
     * A hashCode of -42 becomes 42. Int.MIN_VALUE stays negative, because its absolute value
     * overflows.
     */
    private fun notificationId(id: String) = id.hashCode().absoluteValue

    /**
     * A missing name falls back to the default agent name. The avatar is downloaded only when a
     * URL is given, and it is set only when the download succeeds.
     */
    private fun buildPerson(name: String?, avatar: String?) =
        Person.Builder()
            .setName(name ?: stringResolver.chatDefaultAgentName())
            .run {
                if (avatar != null) {
                    val bitmap = downloadBitmap(avatar)
                    bitmap?.let {
                        setIcon(IconCompat.createWithBitmap(it))
                    }
                }
                this
            }.build()

    private fun addReplyIntent(notificationId: Int, builder: NotificationCompat.Builder) {
        val replyIntent = Intent(context, ChatNotificationReplyReceiver::class.java).apply {
            action = "com.melvinia.beacon.ACTION_CHAT_REPLY"
            putExtra(NotificationCompat.EXTRA_NOTIFICATION_ID, notificationId)
        }
        notificationHelper.addReplyAction(replyIntent, builder)
    }

    private fun showReplyNotification(id: Int, notification: ChatReplyNotification) {
        val title = notification.title ?: stringResolver.chatReplyDefaultTitle()
        val builder = createBuilder(title, notification.message)
        val person = buildPerson(notification.agentName, notification.agentAvatarUrl)

        // setBuilder attaches this style to builder, with the local user owning the conversation
        // and the agent sending the single message. This is the style that updateNotification
        // later reads back.
        NotificationCompat
            .MessagingStyle(notificationHelper.getPerson())
            .addMessage(
                notification.message.fromHtml(),
                System.currentTimeMillis(),
                person
            )
            .setBuilder(builder)

        notificationHelper.addDismissAction(id, builder)
        addReplyIntent(id, builder)

        androidNotifications.show(id, builder.build())
    }

    private fun updateReplyNotification(
        notification: Notification,
        id: Int,
        chatNotification: ChatReplyNotification
    ) {
        val body = chatNotification.message
        val sender = chatNotification.agentName

        // False means the helper could not recover or update the notification. The reply is then
        // posted fresh under the same id, replacing the old notification.
        if (!notificationHelper.updateNotification(notification, id, body, sender ?:
                stringResolver.chatDefaultAgentName()
            )
        ) {
            showReplyNotification(id, chatNotification)
        }
    }

    fun showChatEnded(chatEndedNotification: ChatEndedNotification) {
        val id = notificationId(chatEndedNotification.chatId)

        val activeNotification = androidNotifications.activeNotification(id)
        // A chat-ended notice is posted only while the chat's notification is still shown;
        // otherwise nothing happens.
        if (activeNotification != null) {
            val builder = createBuilder(stringResolver.chatEndedTitle(), chatEndedNotification.message)

            // Replaces the chat tap intent from createBuilder, so a tap opens the conversations
            // list. The request code is 0 for every chat.
            builder.setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    ConversationsActivity.createIntent(context),
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            builder.setOnlyAlertOnce(true)
            androidNotifications.show(id, builder.build())
        }
    }

    fun showInactivity(inactivityNotification: InactivityNotification) {
        val id = notificationId(inactivityNotification.chatId)
        val builder =
            createBuilder(stringResolver.chatInactivityTitle(), inactivityNotification.message)
        // Posted without any check, under the chat's id, so it replaces any reply notification for
        // that chat and carries no actions.
        androidNotifications.show(id, builder.build())
    }

    fun showChatReply(chatReplyNotification: ChatReplyNotification) {
        val id = notificationId(chatReplyNotification.chatId)
        val existingNotification = androidNotifications.activeNotification(id)
        if (existingNotification != null) {
            updateReplyNotification(existingNotification, id, chatReplyNotification)
        } else {
            showReplyNotification(id, chatReplyNotification)
        }
    }
}
