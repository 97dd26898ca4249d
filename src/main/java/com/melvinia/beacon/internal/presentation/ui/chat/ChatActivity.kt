/*
 * onCreate starts the container, sets the layout and builds the header, with both its back and
 * exit clicks wired to finish. onResume and onPause flip ChatActivityMonitor's flag, so the
 * monitor reports the screen in front only between those two calls. The header's state is saved
 * into the instance-state bundle and comes back through restoreState when the activity is
 * recreated.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderView
import com.melvinia.beacon.ui.R
import org.koin.core.get
import sdk.beacon.internal.core.common.di.DependencyContainer

/** The chat screen: its header, and the foreground state the push handlers check. */
class ChatActivity : AppCompatActivity(), KoinAware {

    // Resolved on first use, after onCreate has started the container.
    private val chatActivityMonitor by lazy { get<ChatActivityMonitor>() }
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    internal lateinit var header: ChatHeaderView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened from a notification the process may be new, so the SDK's container starts here.
        DependencyContainer.instance.initialize(this, DependencyContainer.instance.defaultConfiguration)
        setContentView(R.layout.hs_beacon_activity_chat)
        header = ChatHeaderView.create(this).apply {
            onBackClickListener = { finish() }
            onExitClickListener = { finish() }
            // A fresh launch initializes the header; a recreation with a saved bundle restores the
            // header instead of starting over.
            if (savedInstanceState == null) initialize() else restoreState(savedInstanceState)
        }
    }

    override fun onResume() {
        super.onResume()
        chatActivityMonitor.setInForeground(true)
    }

    override fun onPause() {
        chatActivityMonitor.setInForeground(false)
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        header.saveState(outState)
    }

    companion object {
        /**
         * NEW_TASK lets a context outside any activity, such as a notification, start the screen;
         * CLEAR_TOP closes the activities above an existing chat screen in that task.
         */
        fun chatNotificationsIntent(context: Context): Intent = Intent(context, ChatActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
