/*
 * Maps BeaconScreens ordinals to case numbers: ARTICLE_SCREEN 1, CONTACT_FORM_SCREEN 2,
 * PREVIOUS_MESSAGES 3, CHAT 4; any other screen stays 0 and matches no case.
 */
package com.melvinia.beacon.internal.presentation.ui.navigate;

import com.melvinia.beacon.model.BeaconScreens;

// Ordinal lookup table used by switch statements over BeaconScreens.
public final class ScreenSwitchMap {
    /**
     * Built at class initialization; a newly added screen gets a slot that stays 0 until it is
     * assigned below.
     */
    public static final int[] $SwitchMap$com$melvinia$beacon$model$BeaconScreens = new int[BeaconScreens.values().length];

    static {
        $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.ARTICLE_SCREEN.ordinal()] = 1;
        $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.CONTACT_FORM_SCREEN.ordinal()] = 2;
        $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.PREVIOUS_MESSAGES.ordinal()] = 3;
        $SwitchMap$com$melvinia$beacon$model$BeaconScreens[BeaconScreens.CHAT.ordinal()] = 4;
    }
}
