/*
 * Requests chat tokens from the token endpoint, with or without a name, and returns just the token
 * string.
 */
package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.data.remote.chat.ChatApiService

/** Gives chat tokens: fetchNamedUserToken() for a named user, fetchAnonymousToken() for an anonymous one. */
class ChatTokenClient internal constructor(private val service: ChatApiService) {
    /**
     * getValue throws NoSuchElementException when the answer has no "token" key.
     */
    suspend fun fetchNamedUserToken(name: String?): String = service.token(mapOf("name" to name)).getValue("token")

    suspend fun fetchAnonymousToken(): String = service.token(emptyMap()).getValue("token")
}
