/*
 * Reads the reply text that a notification's RemoteInput delivered and starts the dependency
 * container so Koin can resolve the sender. It then sends the text on an IO coroutine. goAsync
 * keeps the broadcast alive after onReceive returns, until the finally block calls finish. That
 * block runs whether the send succeeded or threw, and a thrown error is only logged.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import app.chat.event.SendChatMessage
import app.event.listener.AndroidNotifications
import app.notification.push.ChatNotificationManager
import beacon.sdk.core.di.koin.component.KoinAware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.get
import sdk.beacon.internal.core.common.di.DependencyContainer
import timber.log.Timber

/** Sends the text typed into a chat notification as a chat message, then clears the notification. */
class ChatNotificationReplyReceiver : BroadcastReceiver(), KoinAware {
    override fun onReceive(context: Context, intent: Intent) {
        // With no reply under replyKey the broadcast ends at once, before the container starts or
        // anything is cleared.
        val reply = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(ChatNotificationManager.replyKey) ?: return
        DependencyContainer.instance.initialize(context, DependencyContainer.instance.defaultConfiguration)
        val sendChatMessage = get<SendChatMessage>()
        val notifications = get<AndroidNotifications>()
        val result = goAsync()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                sendChatMessage.sendMessage(reply.toString())
            } catch (t: Throwable) {
                Timber.e(t, "Chat reply from a notification not sent")
            } finally {
                // A missing notification id extra reads as 0, so notification 0 is the one
                // cleared.
                notifications.clear(intent.getIntExtra(NOTIFICATION_ID, 0))
                result.finish()
            }
        }
    }

    companion object {
        const val NOTIFICATION_ID = "android.intent.extra.NOTIFICATION_ID"
    }
}
