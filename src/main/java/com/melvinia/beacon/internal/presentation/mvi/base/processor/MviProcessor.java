package com.melvinia.beacon.internal.presentation.mvi.base.processor;

/**
 * Takes the view's actions; all behavior for A, S and E comes from subclasses.
 */
public abstract class MviProcessor<A, S, E> {
    public abstract void dispatch(A action);
}
