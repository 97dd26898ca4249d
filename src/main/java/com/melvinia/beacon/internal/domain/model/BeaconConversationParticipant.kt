package com.melvinia.beacon.internal.domain.model

/** Someone taking part in a conversation, as its avatar shows them. */
data class BeaconConversationParticipant(val initials: String, val image: String?)
