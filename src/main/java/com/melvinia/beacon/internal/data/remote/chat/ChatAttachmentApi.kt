/*
 * Models an attachment as the chat API sends it, plus a reference to a file on the device.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri

data class ChatAttachmentApi(
    val id: String,
    val fileName: String,
    val url: String,
    val sizeInBytes: Long,
    val dataType: String?,
    val thumbnailUrl: ThumbnailUrl = ThumbnailUrl(),
    /** Where the file lies on this device; never sent. */
    @Transient val localUri: Uri? = null
)

/**
 * An absent thumbnail gives a ThumbnailUrl whose url is null.
 */
data class ThumbnailUrl(val url: String? = null)

data class UnfurledMediaApi(val id: String, val url: String, val title: String? = null)
