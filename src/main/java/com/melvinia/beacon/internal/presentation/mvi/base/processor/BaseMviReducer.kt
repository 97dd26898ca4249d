package com.melvinia.beacon.internal.presentation.mvi.base.processor

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.internal.presentation.mvi.base.Event
import com.melvinia.beacon.internal.presentation.mvi.base.LiveEvent

abstract class BaseMviReducer<A,S,E>: MviReducer<A,S,E> {
  private val viewStateLiveData = MutableLiveData<S>()
  private val viewEvents = LiveEvent<E>()

  override fun setState(viewState: S) {
    // Must run on the main thread, as LiveData.setValue requires.
    viewStateLiveData.value = viewState
  }

  /**
   * Falls back to initialState until setState has been called, because initialState does not
   * populate this live data.
   */
  fun getState(): S = viewStateLiveData.value ?: initialState()

  override fun emitEvent(viewEvent: E) {
    viewEvents.setResult(viewEvent)
  }

  fun getEvents(): LiveData<Event<E>> = viewEvents.liveData

  val viewStates = viewStateLiveData
}
