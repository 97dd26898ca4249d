package com.melvinia.beacon.internal.presentation.ui.chat.model

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus

/**
 * A chat attachment as its row shows it: a file (name, download state) or an image (its URL).
 * A follow-up row continues its author's group, so it shows neither avatar nor initial bubble.
 */
data class AttachmentEvent(
    val fileName: String,
    val imageUrl: String,
    val author: Agent,
    val status: ChatAttachmentStatus = ChatAttachmentStatus.Downloaded,
    val isFollowUp: Boolean = false,
    val isMiddleBubble: Boolean = false,
    val skipCache: Boolean = false,
    val imageDescription: String = fileName
)
