package com.melvinia.beacon.internal.domain.model

/** A support agent: the name may be unknown, the image may be missing. */
data class BeaconAgent(val id: String, val name: String?, val initials: String, val image: String?)
