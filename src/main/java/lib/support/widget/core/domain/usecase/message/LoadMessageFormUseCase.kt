/*
 * Builds the contact form's opening state. It uses the saved draft unless the draft equals an
 * empty form; otherwise it uses the host app's prefilled form. It then marks which fields are
 * still missing. Custom fields come from ApiClient and agents from BeaconApi, and the form counts
 * as valid only when nothing is missing.
 */
package lib.support.widget.core.domain.usecase.message

import app.agent.ui.toAgentsUi
import app.contactform.presentation.ContactFormState
import app.contactform.presentation.MissingFields
import app.data.api.BeaconApi
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.model.emptyPreFilledForm

/**
 * The contact form as it opens: the saved draft, else the host app's prefilled values, with the
 * fields they leave missing.
 */
internal class LoadMessageFormUseCase(
    private val datastore: BeaconDatastore,
    private val apiClient: ApiClient,
    private val beaconApi: BeaconApi
) {
    suspend fun execute(): ContactFormState.Form {
        val config = datastore.contactFormOptions
        val customFields = apiClient.customFields()
        val prefill = datastore.contactFormDraft.takeUnless { it == emptyPreFilledForm() } ?: datastore.preFilledForm
        // Name and subject count as missing only when the config shows them. Email counts as
        // missing only when the user has no stored email and the prefill's email is invalid.
        val missingFields = MissingFields(
            name = config.showName && prefill.name.isBlank(),
            email = !datastore.userHasEmail() && !prefill.email.isValidEmail(),
            subject = config.showSubject && prefill.subject.isBlank(),
            message = prefill.message.isBlank(),
            customFields = customFields.filter { it.required && prefill.customFields[it.id].isNullOrEmpty() }
        )
        // Arguments are positional. The prefill's custom field values go into a new mutable map,
        // so edits to the form's values leave the prefill's own map as it was.
        return ContactFormState.Form(
            beaconApi.fetchAgents().toAgentsUi(), customFields, config, emptyMap(), missingFields,
            missingFields.isValid(), prefill, prefill.customFields.toMutableMap()
        )
    }
}
