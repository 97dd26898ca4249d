/*
 * Shows an inactivity notification for a push only when its chat id matches the stored chat and
 * the chat screen is not in the foreground. Otherwise it only logs the push. No chat state is read
 * or changed beyond that check.
 */
package app.chat.event.push

import app.chat.ChatSessionStore
import app.notification.model.InactivityNotification
import app.notification.push.ChatNotificationManager
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityMonitor
import timber.log.Timber

internal class InactivityPushHandler(
    private val chatNotificationDisplayer: ChatNotificationManager,
    private val chatActivityMonitor: ChatActivityMonitor,
    private val chatDatastore: ChatSessionStore
) {

    private fun isChatInBackground(chatId: String): Boolean {
        // Both must hold: the chatId matches the stored chat id and the chat screen is not in the
        // foreground.
        return chatId == chatDatastore.chatId && chatActivityMonitor.isInForeground().not()
    }

    fun handleInactivity(inactivityNotification: InactivityNotification) {
        // A push for the stored chat that arrives while the screen is open is dropped, not
        // deferred, so no notification appears for it later.
        if (isChatInBackground(inactivityNotification.chatId)) {
            chatNotificationDisplayer.showInactivity(inactivityNotification)
        } else {
            Timber.d(
                "Ignoring ChatInactivity push message for chat ${inactivityNotification.chatId} " +
                    "is in foreground or for different chat"
            )
        }
    }
}
