/*
 * Maps ChatEventStatus ordinals to case numbers; FAILED alone gets 1, and every other status keeps
 * the array default of 0.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image;

import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus;

// Ordinal lookup table used by switch statements over ChatEventStatus.
public final class ChatEventStatusAltMap {
    /**
     * Length equals the constant count, so any ordinal fits.
     */
    public static final int[] $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus = new int[ChatEventStatus.values().length];

    static {
        $SwitchMap$com$melvinia$beacon$internal$data$remote$chat$ChatEventStatus[ChatEventStatus.FAILED.ordinal()] = 1;
    }
}
