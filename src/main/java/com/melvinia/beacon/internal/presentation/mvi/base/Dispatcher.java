/*
 * Receives view events and view states through separate handlers.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

public interface Dispatcher {
    void handleAction(ViewEvent action);
    void handleState(ViewState state);
}
