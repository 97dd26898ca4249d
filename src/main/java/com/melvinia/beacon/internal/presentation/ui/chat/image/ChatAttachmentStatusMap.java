/*
 * Maps ChatAttachmentStatus ordinals to case numbers; only Downloading gets 1, so every other
 * status reads 0 and matches no case label.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image;

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus;

// Ordinal lookup table used by switch statements over ChatAttachmentStatus.
public final class ChatAttachmentStatusMap {
    /**
     * One slot per constant, so any ordinal fits.
     */
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatAttachmentStatus = new int[ChatAttachmentStatus.values().length];

    static {
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatAttachmentStatus[ChatAttachmentStatus.Downloading.ordinal()] = 1;
    }
}
