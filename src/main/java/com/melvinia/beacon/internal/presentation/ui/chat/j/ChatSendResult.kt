package com.melvinia.beacon.internal.presentation.ui.chat.j

import com.melvinia.beacon.internal.presentation.mvi.base.ActionResult

/** Results of sending in chat. */
sealed class ChatSendResult : ActionResult {
    /** The chat's message limit is reached; nothing was sent. */
    object MessageLimitReached : ChatSendResult()
}
