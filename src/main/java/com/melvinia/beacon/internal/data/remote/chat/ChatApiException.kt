package com.melvinia.beacon.internal.data.remote.chat

/** A chat call the server refused or that could not reach it. */
class ChatApiException(message: String?, cause: Throwable? = null) : Exception(message, cause)
