/*
 * Posts the contact form with its uploaded attachments and turns the outcome into a view state. A
 * blank email falls back to the datastore's email. The draft and attachments are cleared only
 * after the send returns. A 422 response is parsed into the fields the server reports missing, and
 * any other failure becomes FormError.
 */
package lib.support.widget.core.domain.usecase.message

import app.contactform.presentation.Attachment
import app.contactform.presentation.ContactFormAction.SendMessage
import app.contactform.presentation.ContactFormState
import app.contactform.presentation.MissingFields
import app.identify.AttachmentUploader
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import retrofit2.HttpException

/**
 * Sends the contact form with its attachments. The fields the server finds missing come back as
 * FormValidationError; a sent message clears the draft and the attachments.
 */
internal class SendMessageUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient,
    private val attachmentUploader: AttachmentUploader,
    private val attachmentHelper: AttachmentHelper
) {
    suspend fun execute(action: SendMessage, attachments: List<Attachment>): ViewState = try {
        val values = action.formFieldValues
        // Attachments are uploaded while the request map is built, before the send. An upload
        // failure lands in the catch blocks with nothing cleared. Custom field keys go out as
        // strings, so 7 becomes "7".
        apiClient.sendMessage(
            mapOf(
                "email" to values.email.ifBlank { datastore.email },
                "name" to values.name,
                "subject" to values.subject,
                "message" to values.message,
                "customFields" to values.customFields.mapKeys { it.key.toString() },
                "attachments" to attachmentUploader.upload(attachments)
            )
        )
        datastore.clearContactFormDraft()
        attachmentHelper.clearAttachments()
        ContactFormState.Submitted
    } catch (e: HttpException) {
        if (e.code() == 422) ContactFormState.FormValidationError(missingFields(e)) else ContactFormState.FormError(e)
    } catch (e: Exception) {
        ContactFormState.FormError(e)
    }

    @Suppress("UNCHECKED_CAST")
    private fun missingFields(e: HttpException): MissingFields {
        val body = e.response()?.errorBody()?.string().orEmpty()
        // The error body is read as JSON. For {"missing":["email"],"customFields":[7]} this gives
        // email = true and one required custom field with id 7.
        val missing = MoshiParser.adapter(Map::class.java).fromJson(body) as Map<String, List<Any>>
        val names = missing["missing"].orEmpty()
        // The custom field ids arrive as generic JSON numbers, so each is taken as a Number and
        // converted to an Int id.
        return MissingFields(
            name = "name" in names,
            email = "email" in names,
            subject = "subject" in names,
            message = "message" in names,
            customFields = missing["customFields"].orEmpty().map { BeaconCustomField((it as Number).toInt(), true) }
        )
    }
}
