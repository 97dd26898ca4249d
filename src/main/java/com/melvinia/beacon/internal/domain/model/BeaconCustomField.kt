/*
 * Holds the rule for a contact form's custom field, a factory for a blank field value, and the
 * error for a file that cannot be attached.
 */
package com.melvinia.beacon.internal.domain.model

import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue

/** A field of the contact form that the beacon adds; a required one must be filled to send. */
data class BeaconCustomField(val id: Int, val required: Boolean)

fun emptyCustomFieldValue() = BeaconCustomFieldValue("")

/** A picked file that cannot be attached. */
class AttachmentError(message: String) : Exception(message)
