/*
 * Marks whether an attachment is still downloading or already downloaded.
 */
package com.melvinia.beacon.internal.data.remote.chat

enum class ChatAttachmentStatus {
    Downloading, Downloaded
}
