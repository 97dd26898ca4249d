package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.internal.data.remote.chat.ChatApiService

/** Gives chat tokens: c() for a named user, f() for an anonymous one. */
class a_2 internal constructor(private val service: ChatApiService) {
    suspend fun c(name: String?): String = service.token(mapOf("name" to name)).getValue("token")

    suspend fun f(): String = service.token(emptyMap()).getValue("token")
}
