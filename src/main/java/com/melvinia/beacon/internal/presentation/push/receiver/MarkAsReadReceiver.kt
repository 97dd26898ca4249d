/*
 * Clears one notification by the id in its intent. It resolves nothing from the container and does
 * the work synchronously inside onReceive. A missing id extra reads as 0.
 */
package com.melvinia.beacon.internal.presentation.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.event.listener.AndroidNotifications

/** Marks a notification's messages as read by clearing the notification its intent names. */
class MarkAsReadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AndroidNotifications(context).clear(intent.getIntExtra(ChatNotificationReplyReceiver.NOTIFICATION_ID, 0))
    }
}
