/*
 * Gives FAILED the case number 1 for a switch over ChatEventStatus; all remaining statuses stay 0
 * and match no case.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

// Ordinal lookup table used by switch statements over ChatEventStatus.
public final class ChatEventStatusMap {
    /**
     * One entry per constant, indexed by ordinal.
     */
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[ChatEventStatus.values().length];

    static {
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[ChatEventStatus.FAILED.ordinal()] = 1;
    }
}
