package com.melvinia.beacon.internal.presentation.ui.chat.j

import com.melvinia.beacon.internal.presentation.mvi.base.b

/** Results of sending in chat. */
sealed class g : b {
    /** The chat's message limit is reached; nothing was sent. */
    object a : g()
}
