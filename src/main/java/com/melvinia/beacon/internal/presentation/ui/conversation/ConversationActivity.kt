/*
 * Only the companion's intent builder lives here. It names the conversation in an extra and adds
 * NEW_TASK so that a notification can start the activity.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.melvinia.beacon.internal.domain.model.BeaconConversationReplyNotification

/** The conversation screen, opened from a conversation-reply notification. */
class ConversationActivity : AppCompatActivity() {
    companion object {
        /**
         * The conversation reply receiver reads this same key string, so the two values must stay
         * equal.
         */
        const val EXTRA_CONVERSATION_ID = "com.melvinia.beacon.EXTRA_CONVERSATION_ID"

        fun intentForNotification(context: Context, notification: BeaconConversationReplyNotification): Intent =
            Intent(context, ConversationActivity::class.java)
                .putExtra(EXTRA_CONVERSATION_ID, notification.conversationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
