/*
 * The slot map lives in the reducer itself, so it lasts as long as the reducer does. Each action
 * updates the map, and then the callback gets a snapshot of all the slots and any one-off event.
 */
package beacon.internal.core.app.presentation.reducer.attachment

import app.contactform.presentation.AttachmentState
import app.contactform.presentation.AttachmentData
import app.contactform.presentation.AttachmentsAction
import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent

/** The attachment slots of a screen, by key. */
internal data class AttachmentsState(val attachments: Map<String, AttachmentState>) : ViewState

/** Keeps a screen's attachment slots: a picked file is copied in, a failed one marked. */
internal class AttachmentReducer(private val attachmentHelper: AttachmentHelper) {
    /**
     * Keyed by attachment key, so an action with a repeated key replaces that slot.
     */
    private val attachments = mutableMapOf<String, AttachmentState>()

    fun reduce(action: AttachmentsAction, callback: (AttachmentsState, ViewEvent?) -> Unit) {
        var event: ViewEvent? = null
        when (action) {
            is AttachmentsAction.Upload -> try {
                // An AttachmentError from the helper leaves the map unchanged, and the callback
                // then gets the old slots with an AttachmentFailedEvent.
                val attachment = attachmentHelper.uploadAttachment(action.uri)
                attachments[attachment.key] = AttachmentState.UploadedAttachment(AttachmentData.Uploaded(attachment))
            } catch (e: AttachmentError) {
                event = ConversationEvent.AttachmentFailedEvent(e)
            }
            is AttachmentsAction.UploadFailed ->
                attachments[action.key] = AttachmentState.FailedAttachment(AttachmentData.Failed(action.key))
        }
        // toMap hands out a copy, so later actions do not change a state already emitted. The
        // callback runs for every action, with a null event on success.
        callback(AttachmentsState(attachments.toMap()), event)
    }
}
