/*
 * A chat as the API returns it. An absent agent is null, and an absent isEnded is false.
 */
package com.melvinia.beacon.internal.data.remote.chat

data class ChatEnvelopeApi(
    val id: String,
    val customer: UserApi,
    val agent: UserApi? = null,
    val isEnded: Boolean = false
)
