/*
 * Models the results produced while loading and editing the contact form: idle, loading, a
 * populated form with attachments and draft, or a failure wrapping a Throwable.
 */
package app.contactform.presentation

import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState.Failure

internal sealed class ContactFormResult : ViewState {

    object Idle : ContactFormResult()
    object Loading : ContactFormResult()

    data class Form(
        val contactFormConfigApi: ContactFormConfigApi,
        val message: String,
        val attachments: Map<String, AttachmentState>,
        val formValid: Boolean,
        val draft: String
    ) : ContactFormResult() {

        /**
         * Counts only UploadedAttachment entries, so a map of three attachments with two uploaded
         * gives 2.
         */
        fun countUploadedAttachments() = attachments.filterValues { it is AttachmentState.UploadedAttachment }.size
    }

    class ContactFormError(error: Throwable) : Failure(error)
}
