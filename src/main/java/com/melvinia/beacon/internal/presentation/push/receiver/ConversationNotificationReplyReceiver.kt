/*
 * Follows the chat reply receiver's flow, but sends through MessageSender to one conversation with
 * an empty attachment list. Both the reply and the conversation id must be present, or onReceive
 * returns before the container starts. The send has no catch here, yet the finally block still
 * clears the notification and finishes the pending broadcast if it throws.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.event.listener.AndroidNotifications
import app.identify.MessageSender
import app.notification.push.ChatNotificationManager
import beacon.sdk.core.di.koin.component.KoinAware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.get
import sdk.beacon.internal.core.common.di.DependencyContainer

/**
 * Sends the text typed into a conversation notification as a reply to the conversation its
 * intent names, then clears that notification.
 */
class ConversationNotificationReplyReceiver : BroadcastReceiver(), KoinAware {
    override fun onReceive(context: Context, intent: Intent) {
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(ChatNotificationManager.replyKey) ?: return
        // This key is the same string as ConversationActivity.EXTRA_CONVERSATION_ID.
        val conversationId = intent.getStringExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID") ?: return
        DependencyContainer.instance.initialize(context, DependencyContainer.instance.defaultConfiguration)
        val messageSender = get<MessageSender>()
        val notifications = get<AndroidNotifications>()
        val result = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                messageSender.sendMessage(conversationId, reply.toString(), emptyList())
            } finally {
                // Shares the notification id key with the chat receiver; when the extra is absent
                // it reads 0.
                notifications.clear(intent.getIntExtra(ChatNotificationReplyReceiver.NOTIFICATION_ID, 0))
                result.finish()
            }
        }
    }
}
