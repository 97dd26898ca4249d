package com.melvinia.beacon.internal.presentation.mvi.base;

public interface StateProducer {

    /**
     * Every value arrives wrapped in Event, so only one consumer gets each.
     */
    LiveEvent<ViewEvent> getStates();
}
