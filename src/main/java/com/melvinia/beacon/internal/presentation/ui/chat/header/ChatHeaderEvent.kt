/*
 * One-off signals the chat header reducer emits after handling an action; the header view turns
 * each into one analytics call.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.header

internal sealed class ChatHeaderEvent {
    object AgentAssigned : ChatHeaderEvent()
    object TitleInitialized : ChatHeaderEvent()
    object AgentsAvailable : ChatHeaderEvent()
    object AgentsEmpty : ChatHeaderEvent()
    object TitleUpdated : ChatHeaderEvent()
    object KeyboardShown : ChatHeaderEvent()
}
