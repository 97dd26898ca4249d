/*
 * A reducer takes an action with the current state and publishes new states and events.
 */
package com.melvinia.beacon.internal.presentation.mvi.base.processor

interface MviReducer<A,S,E> : EventSink<E> {
  fun initialState(): S

  fun setState(state: S)

  fun reduce(action: A, state: S)

  fun S.postState() = setState(this)
}
