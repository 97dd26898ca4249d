package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData

/**
 * The place where data flows for the view.
 * We receive actions from the view (i.e. user actions, presenter status changes), we forward
 * to the presenter, and we receive the view state and new view events and forward to the view.
 * viewState is used by the view to render UI.
 * viewEvents is used to receive one-time events such as 'navigate to next screen'.
 */
internal class BeaconViewModel(
  private val reducer: MviPresenter
) : MviViewModel() {

  private val viewStates = MediatorLiveData<ViewState>()
  private val viewEvents = MediatorLiveData<Event<ViewEvent>>()

  override fun getStateLiveData(): MediatorLiveData<Event<ViewEvent>> = viewEvents

  override fun getEffects(): MediatorLiveData<ViewState> = viewStates

  override fun observe(lifecycleOwner: LifecycleOwner) = lifecycleOwner.lifecycle.addObserver(reducer)

  init {
    // Seeded before sources are added so dispatch never reads a null state.
    effects.value = reducer.currentState
    // Sources are observed only while effects has an active observer, so reducer states are
    // forwarded only then.
    effects.addSource(reducer.viewState) { state: ViewState ->

      if (state is ViewState.Failure && state.isSdkInitException()) {
        // SDK initialisation failures are rethrown instead of being rendered.
        throw state.exception
      }

      effects.value = state
    }

    stateLiveData.addSource(reducer.states.liveData) { stateLiveData.value = it }
  }

  /**
   * Passes the last forwarded state, which can lag states the reducer set while effects had no
   * active observer.
   */
  override fun dispatch(action: MviAction) = reducer.onAction(action, effects.value!!)
}
