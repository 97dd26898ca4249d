/*
 * Wraps one custom field value as a plain string.
 */
package com.melvinia.beacon.internal.core.model

data class BeaconCustomFieldValue(val value: String)
