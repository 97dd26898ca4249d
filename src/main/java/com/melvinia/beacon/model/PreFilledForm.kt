/*
 * A plain value type whose fields are all non-null; equality compares every field, the map and
 * list included.
 */
package com.melvinia.beacon.model

/**
 * Contact form values set by the host app, or a saved draft. customFields maps a custom field id
 * to its value; attachments hold the uploaded attachment keys.
 */
data class PreFilledForm(
    val email: String,
    val name: String,
    val subject: String,
    val message: String,
    val customFields: Map<Int, String>,
    val attachments: List<String>
)

/**
 * Empty strings, no custom fields and no attachments: the blank form.
 */
fun emptyPreFilledForm() = PreFilledForm("", "", "", "", emptyMap(), emptyList())
