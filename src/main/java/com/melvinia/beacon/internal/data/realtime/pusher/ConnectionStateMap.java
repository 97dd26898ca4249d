/*
 * Gives each ConnectionState ordinal a case number, CONNECTED 1 and DISCONNECTED 2; all other
 * states keep 0, which matches no case label.
 */
package com.melvinia.beacon.internal.data.realtime.pusher;

import com.pusher.client.connection.ConnectionState;

// Ordinal lookup table used by switch statements over ConnectionState.
public final class ConnectionStateMap {
    /**
     * Sized from values().length, so every ordinal indexes in range.
     */
    public static final int[] $SwitchMap$com$pusher$client$connection$ConnectionState = new int[ConnectionState.values().length];

    static {
        $SwitchMap$com$pusher$client$connection$ConnectionState[ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$pusher$client$connection$ConnectionState[ConnectionState.DISCONNECTED.ordinal()] = 2;
    }
}
