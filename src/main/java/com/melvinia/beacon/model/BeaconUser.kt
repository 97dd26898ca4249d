/*
 * All profile fields are non-null strings; attributes maps extra names to values.
 */
package com.melvinia.beacon.model

data class BeaconUser(
    val name: String,
    val email: String,
    val company: String,
    val jobTitle: String,
    val avatar: String,
    val attributes: Map<String, String>
)
