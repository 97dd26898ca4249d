package com.melvinia.beacon.internal.domain.model

/** An agent's reply to an email conversation. */
data class BeaconConversationReplyNotification(
    val conversationId: String,
    val title: String,
    val body: String
) : BeaconNotification
