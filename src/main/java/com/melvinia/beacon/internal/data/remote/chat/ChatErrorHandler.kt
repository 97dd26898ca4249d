/*
 * Only logs errors through Timber and rethrows nothing, so callers carry on after a failure.
 */
package com.melvinia.beacon.internal.data.remote.chat

import timber.log.Timber

/** Chat error handler: onSendFailed() for failed sends, onFetchFailed() for failed fetches. */
class ChatErrorHandler {
    fun onSendFailed(error: Throwable) {
        Timber.e(error, "Chat event could not be sent")
    }

    fun onFetchFailed(error: Throwable) {
        Timber.e(error, "Chat events could not be fetched")
    }
}
