/*
 * Defines the reply screen's actions and the attachment actions AttachmentReducer handles. Upload
 * brings a picked file into a slot, and UploadFailed marks the slot under its key.
 */
package app.contactform.presentation

import android.net.Uri
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction

internal sealed class ReplyAction : MviAction {
    data class AttachmentAddedAction(val uri: Uri) : ReplyAction()
    data class RetryAction(val conversationId: String) : ReplyAction()
    data class MessageChangedAction(val body: String) : ReplyAction()
    data class SaveDraftAction(val conversationId: String, val body: String) : ReplyAction()
    /**
     * The attachments are Attachment values, the form AttachmentMapper.toAttachments produces from
     * the slot map.
     */
    data class SendReplyAction(val conversationId: String, val body: String, val attachments: List<Attachment>) : ReplyAction()
}

internal sealed class AttachmentsAction : MviAction {
    /** The attachment under key failed. */
    data class UploadFailed(val key: String) : AttachmentsAction()
    data class Upload(val uri: Uri) : AttachmentsAction()
}
