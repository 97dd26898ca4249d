/*
 * Maps ChatEventType ordinals to case numbers 1 to 5 in the order message, lineItem,
 * isTypingMessage, attachment, unfurledMedia; any other constant stays 0 and matches no case
 * label.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventType;

// Ordinal lookup table used by switch statements over ChatEventType.
public final class ChatEventTypeMap {
    /**
     * Indexed by ordinal at runtime, so reordering the enum constants needs no change here; the
     * case numbers follow the assignment order below.
     */
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType = new int[ChatEventType.values().length];

    static {
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.message.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.lineItem.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.isTypingMessage.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.attachment.ordinal()] = 4;
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventType[ChatEventType.unfurledMedia.ordinal()] = 5;
    }
}
