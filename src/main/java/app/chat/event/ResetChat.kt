/*
 * Wipes local chat state in a fixed order: the database, then the session store, then
 * notifications, then stored attachments.
 */
package app.chat.event

import app.chat.ChatSessionStore
import app.event.listener.AndroidNotifications
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper

/**
 * Clears all the Chat specific components.
 */
internal class ResetChat(
    private val chatDatastore: ChatSessionStore,
    private val chatDatabase: ChatDatabase,
    private val androidNotifications: AndroidNotifications,
    private val attachmentHelper: AttachmentHelper
) {
    /**
     * Nothing here catches errors, so if one step throws, the steps after it do not run.
     */
    suspend fun reset() {
        chatDatabase.reset()
        chatDatastore.clear()
        androidNotifications.clearAll()
        attachmentHelper.clearAttachments()
    }
}
