/*
 * A list row is either a single thread or a Collapsed group of single rows, so groups never nest;
 * ConversationViewEvent adds expand and collapse events with no payload.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import beacon.internal.core.app.presentation.model.ThreadItem
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent

internal sealed class ConversationListItem {
    data class Item(val item: ThreadItem) : ConversationListItem()
    /** Threads folded into one row until expanded. */
    data class Collapsed(val items: List<Item>) : ConversationListItem()
}

internal sealed class ConversationViewEvent : ViewEvent {
    object Expanded : ConversationViewEvent()
    object Collapsed : ConversationViewEvent()
}
