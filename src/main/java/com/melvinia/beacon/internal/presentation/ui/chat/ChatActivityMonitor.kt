/*
 * One flag that ChatActivity's lifecycle writes; @Volatile makes each write visible to readers on
 * other threads.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

/** Whether the chat screen is in the foreground, as ChatActivity reports it. */
class ChatActivityMonitor {
    @Volatile
    private var foreground = false

    fun isInForeground() = foreground

    internal fun setInForeground(inForeground: Boolean) {
        foreground = inForeground
    }
}
