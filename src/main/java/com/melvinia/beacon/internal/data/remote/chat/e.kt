package com.melvinia.beacon.internal.data.remote.chat

import timber.log.Timber

/** Chat error handler: a() for failed sends, b() for failed fetches. */
class e {
    fun a(error: Throwable) {
        Timber.e(error, "Chat event could not be sent")
    }

    fun b(error: Throwable) {
        Timber.e(error, "Chat events could not be fetched")
    }
}
