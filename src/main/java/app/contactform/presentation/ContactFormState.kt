/*
 * Describes the view states the contact form screen renders: the editable form with agents, custom
 * fields, prefill and validation data, plus one-off states for a chosen attachment, missing
 * fields, init or form errors and a finished submission.
 */
package app.contactform.presentation

import app.agent.ui.AgentsUi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState.Failure
import com.melvinia.beacon.model.PreFilledForm

internal sealed class ContactFormState : ViewState {

    data class Form(
        val agents: AgentsUi,
        val customFields: List<BeaconCustomField>,
        val contactFormConfigApi: ContactFormConfigApi,
        val attachments: Map<String, AttachmentState>,
        val missingFields: MissingFields,
        val formValid: Boolean,
        val prefill: PreFilledForm,
        val customFieldValues: MutableMap<Int, String> = mutableMapOf()
    ) : ContactFormState() {

        fun countUploadedAttachments() = attachments.filterValues { it is AttachmentState.UploadedAttachment }.size
    }

    /**
     * Not a data class, so two instances holding the same file name are not equal.
     */
    class AttachmentFileSelected(
        private val attachmentFileName: String
    ) : ContactFormState() {
        fun getAttachmentFileName() = attachmentFileName
    }

    data class FormValidationError(val missingFields: MissingFields) : ContactFormState()

    class InitError(error: Throwable) : Failure(error)
    class FormError(error: Throwable) : Failure(error)

    object Submitted : ContactFormState()
}
