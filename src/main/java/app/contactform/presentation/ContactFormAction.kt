/*
 * Defines the closed set of MVI actions the contact form screen can dispatch: reset, single-field
 * validation, saving or sending the whole form, attachment selection and leaving the screen. Being
 * sealed, a when over these actions can be checked for exhaustiveness.
 */
package app.contactform.presentation

import android.net.Uri
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction

sealed class ContactFormAction : MviAction {

    object Reset : ContactFormAction()

    data class ValidateName(val name: String) : ContactFormAction()
    data class ValidateSubject(val subject: String) : ContactFormAction()

    data class ValidateMessage(val message: String) : ContactFormAction()

    data class ValidateEmail(val email: String) : ContactFormAction()
    data class ValidateCustomField(val field: BeaconCustomField, val value: BeaconCustomFieldValue) : ContactFormAction()

    /**
     * SaveForm and SendMessage carry the same FormFieldValues payload, so only the action type
     * tells them apart.
     */
    data class SaveForm(val formFieldValues: FormFieldValues) : ContactFormAction()

    data class SendMessage(val formFieldValues: FormFieldValues) : ContactFormAction()

    object Close : ContactFormAction()

    data class AttachmentSelected(val fileUri: Uri) : ContactFormAction()

    object Cancel : ContactFormAction()

    object Dismiss : ContactFormAction()
}
