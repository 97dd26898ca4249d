/*
 * Holds the contact form's input and, in MissingFields, one flag per required field plus the
 * custom fields that block sending.
 */
package app.contactform.presentation

import com.melvinia.beacon.internal.domain.model.BeaconCustomField

/** The contact form's fields as typed; customFields maps a field id to its value. */
data class FormFieldValues(
    val email: String,
    val name: String,
    val subject: String,
    val message: String,
    val customFields: Map<Int, String>,
    val attachments: List<String>
)

/** Which fields keep the form from being sent. */
data class MissingFields(
    val name: Boolean = false,
    val email: Boolean = false,
    val subject: Boolean = false,
    val message: Boolean = false,
    val customFields: List<BeaconCustomField> = emptyList()
) {
    /**
     * Valid only when no flag is set and the custom field list is empty, so a default
     * MissingFields() is valid.
     */
    fun isValid() = !name && !email && !subject && !message && customFields.isEmpty()
}
