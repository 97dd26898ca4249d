package com.melvinia.beacon.internal.presentation.mvi.base.processor

import androidx.lifecycle.MediatorLiveData
import com.melvinia.beacon.internal.presentation.mvi.base.Event

class MviViewModel<A, S, E>(
  customViewName: String,
  val reducer: BaseMviReducer<A,S,E>
) : MviProcessor<A,S,E>() {
  val viewName: String = customViewName

  val viewStates = MediatorLiveData<S>()
  val viewEvents = MediatorLiveData<Event<E>>()

  init {
    // Seeded first so dispatch can read viewStates.value; the reducer's own live data is not set
    // by this.
    viewStates.value = reducer.initialState()
    // Forwarding only happens while viewStates has an active observer.
    viewStates.addSource(reducer.viewStates, CallbackObserver(viewStates::setValue))

    viewEvents.addSource(reducer.getEvents(), CallbackObserver(viewEvents::setValue))
  }

  /**
   * Forwards the [action] to the [reducer] together with the current view state.
   * This function should be called from the view.
   */
  override fun dispatch(action: A) {
    reducer.reduce(action, viewStates.value!!)
  }
}
