/*
 * Only the intent builder lives here; NEW_TASK lets a context outside any activity, such as a
 * notification, start the screen.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** The previous-conversations screen, opened from a chat-ended notification. */
class ConversationsActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ConversationsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
