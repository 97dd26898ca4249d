/*
 * Sends a contact-form message. It uploads the attachments first, sends the message with the
 * uploaded results, then clears the stored attachments and draft, and runs a remote sync when
 * customer identification succeeds. Any throwable along the way is returned as a ContactFormError
 * state instead of propagating.
 */
package app.identify

import app.draft.DraftStore
import app.chat.usecase.IdentifyCustomerUseCase
import app.contactform.presentation.Attachment
import app.contactform.presentation.ContactFormResult
import app.event.listener.RemoteSync
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import java.io.IOException

internal class MessageSender(
    private val apiClient: ApiClient,
    private val attachmentUploader: AttachmentUploader,
    private val draftStore: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val pushSubscriptionDelegate: RemoteSync,
    private val identifyCustomerUseCase: IdentifyCustomerUseCase
) {

    private fun clearDraft(userEmail: String) {
        draftStore.clearDraft(userEmail)
    }

    private suspend fun resetDraft(userEmail: String) {
        attachmentHelper.clearAttachments()
        clearDraft(userEmail)
    }

    @Throws(IOException::class)
    suspend fun sendMessage(
        userEmail: String,
        message: String,
        attachments: List<Attachment>
    ): ViewState {
        return try {
            val uploadedAttachments = attachmentUploader.upload(attachments)
            apiClient.sendMessage(userEmail, message, uploadedAttachments)
            // The draft is reset only after the send call returns, so a failed upload or send
            // leaves it uncleared.
            resetDraft(userEmail)

            if (identifyCustomerUseCase.identify()) {
                pushSubscriptionDelegate.sync()
            }

            // Idle marks success, but a throw from identify or sync still turns the result into an
            // error after the message was sent.
            ContactFormResult.Idle
        } catch (e: Throwable) {
            ContactFormResult.ContactFormError(e)
        }
    }

}
