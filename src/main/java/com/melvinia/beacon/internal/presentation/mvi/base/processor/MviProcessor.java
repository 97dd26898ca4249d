package com.melvinia.beacon.internal.presentation.mvi.base.processor;

/**
 * Declares no members; all behavior for A, S and E comes from subclasses.
 */
public abstract class MviProcessor<A, S, E> {
}
