/*
 * Local states of a chat event, used by ChatEventDao to filter and update rows.
 */
package com.melvinia.beacon.internal.data.remote.chat

enum class ChatEventStatus {
    TO_UPLOAD, FAILED, SENT, RECEIVED, WAITING_CHAT_CREATION, SUBJECT, LOCAL_ONLY
}
