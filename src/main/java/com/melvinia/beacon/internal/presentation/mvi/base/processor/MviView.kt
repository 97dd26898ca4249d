/*
 * Lets a screen render states and handle one-time events by observing both view-model streams
 * through a lifecycle owner.
 */
package com.melvinia.beacon.internal.presentation.mvi.base.processor

import androidx.lifecycle.LifecycleOwner
import com.melvinia.beacon.internal.presentation.mvi.base.EventObserver

interface MviView<A,S,E> {
  val viewModel: MviViewModel<A,S,E>

  fun render(state: S)

  fun reactTo(event: E)

  fun savedStateHandler(): MviSavedState<A,S,E> {
    return MviSavedState(viewModel)
  }

  fun bind(lifecycleOwner: LifecycleOwner) {
    viewModel.viewStates.observe(lifecycleOwner, FunctionObserver(this::render))
    // EventObserver forwards an event's content only when getContent returns it, so handled events
    // are skipped.
    viewModel.viewEvents.observe(lifecycleOwner, EventObserver(this::reactTo))
  }
}
