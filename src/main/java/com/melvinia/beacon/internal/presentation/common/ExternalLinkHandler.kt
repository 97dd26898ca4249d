/*
 * Hands a URL to whichever app can view it.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link outside the SDK, in the app that views it. */
class ExternalLinkHandler(private val context: Context) {
    /**
     * NEW_TASK lets a non-activity context start the viewer; if no app can view the link, the call
     * throws here.
     */
    fun open(url: String) = context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
