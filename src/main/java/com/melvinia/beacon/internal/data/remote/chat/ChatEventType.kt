/*
 * Lists the kinds of event a chat stream carries, typing included.
 */
package com.melvinia.beacon.internal.data.remote.chat

/** The constant names are the JSON values. */
enum class ChatEventType {
    message, lineItem, isTypingMessage, attachment, unfurledMedia
}
