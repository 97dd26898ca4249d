/*
 * Models attachment slots. A picked file becomes an Attachment, wrapped in AttachmentData and then
 * in AttachmentState, and AttachmentMapper pulls the sendable attachments back out of a map of
 * slots.
 */
package app.contactform.presentation

import android.net.Uri
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState

/** A picked file kept under key until it is sent; path is its local copy. */
internal data class Attachment(val key: String, val fileName: String, val originalUri: String, val path: String)

/**
 * Uploaded carries the whole attachment, while Failed keeps only the key, so a failed slot never
 * yields anything to send.
 */
internal sealed class AttachmentData {
    data class Uploaded(val attachment: Attachment) : AttachmentData()
    data class Failed(val key: String) : AttachmentData()
}

/** An attachment as its row shows it. */
internal data class AttachmentItem(val attachment: Attachment) {
    /**
     * Parses the stored string again on every call.
     */
    fun getOriginalUriAsUri(): Uri = Uri.parse(attachment.originalUri)
}

/** The state of one attachment slot of a form. */
internal sealed class AttachmentState {
    data class UploadedAttachment(val attachmentData: AttachmentData) : AttachmentState()
    data class FailedAttachment(val attachmentData: AttachmentData) : AttachmentState()

    /** All attachment slots are taken. */
    object MaxReached : AttachmentState(), ViewState, ViewEvent

    /** Neither text nor attachment to send. */
    object Empty : AttachmentState(), ViewState
}

/**
 * Only a slot that is UploadedAttachment holding Uploaded data yields an attachment. Failed slots,
 * MaxReached and Empty are dropped, and the result follows the map's value order.
 */
internal object AttachmentMapper {
    /** The attachments of the uploaded slots. */
    fun toAttachments(slots: Map<String, AttachmentState>): List<Attachment> = slots.values
        .mapNotNull { ((it as? AttachmentState.UploadedAttachment)?.attachmentData as? AttachmentData.Uploaded)?.attachment }
}
