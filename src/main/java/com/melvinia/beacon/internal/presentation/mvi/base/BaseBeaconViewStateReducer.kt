/*
 * Keeps the latest view state in a MutableLiveData and one-time view events in a LiveEvent, and
 * exposes both through the presenter getters for a view model to observe.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData

/**
 * Class that holds a LiveData and applies changes as the state.
 */
internal abstract class BaseBeaconViewStateReducer :
  MviPresenter, LifecycleObserver {

  private val viewStateLiveData = MutableLiveData<ViewState>()
  private val viewEvents = LiveEvent<ViewEvent>()

  override fun getStates(): LiveEvent<ViewEvent> = viewEvents

  fun postViewEvent(viewEvent: ViewEvent) = viewEvents.postResult(viewEvent)

  /**
   * postValue may be called off the main thread; if two states are posted before delivery, only
   * the later one arrives.
   */
  fun postViewState(viewState: ViewState) = viewStateLiveData.postValue(viewState)

  override fun getViewState(): MutableLiveData<ViewState> = viewStateLiveData

  fun dispatchViewEvent(viewEvent: ViewEvent) = viewEvents.setResult(viewEvent)

  fun setViewState(viewState: ViewState) {
    this.viewStateLiveData.value = viewState
  }

  override fun getCurrentState(): ViewState = ViewState.Idle

  /**
   * Falls back to currentState until a view state has been set or posted.
   */
  val currentViewState
    get() = viewStateLiveData.value ?: currentState
}
