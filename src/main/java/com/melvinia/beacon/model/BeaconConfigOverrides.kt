/*
 * Three nullable flags, all null by default; emptyBeaconConfigOverrides builds that instance,
 * which overrides nothing.
 */
package com.melvinia.beacon.model

/**
 * Local overrides of the remote config; null means "not overridden".
 */
data class BeaconConfigOverrides(
    val docsEnabled: Boolean? = null,
    val chatEnabled: Boolean? = null,
    val messagingEnabled: Boolean? = null
)

fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()
