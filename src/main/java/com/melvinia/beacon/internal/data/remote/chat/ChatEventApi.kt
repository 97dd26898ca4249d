/*
 * Models a chat event from the API. An event without createdAt is stamped with the time the object
 * is built.
 */
package com.melvinia.beacon.internal.data.remote.chat

data class ChatEventApi(
    val id: String,
    val type: ChatEventType,
    val body: String? = null,
    val author: UserApi? = null,
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    val isTypingEvent: Boolean get() = type == ChatEventType.isTypingMessage
}
