package com.melvinia.beacon.internal.presentation.ui.chat.p

import com.melvinia.beacon.internal.data.local.db.ChatEventDao.EventFull
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus

/** A message item of the transcript, made from a stored event. */
class MessageItem(val event: EventFull) : TranscriptItem() {
    /** The message's status. */
    fun status(): ChatEventStatus = event.event.status

    /** Whether the help bot wrote it. */
    fun isSystemMessage(): Boolean = event.author?.id == DefaultUsers.SYSTEM_AUTHOR_ID
}
