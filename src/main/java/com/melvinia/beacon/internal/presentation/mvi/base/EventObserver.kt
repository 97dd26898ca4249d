package com.melvinia.beacon.internal.presentation.mvi.base

import androidx.lifecycle.Observer

/**
 * Observes an Event<T> from a LiveData and passes only the unhandled content to the callback.
 */
internal open class EventObserver<T>(
  private val onEventUnhandledContent: (T) -> Unit
) : Observer<Event<out T>> {

  /**
   * Null events are ignored, as is content that getContent reports as already handled.
   */
  override fun onChanged(event: Event<out T>?) {
    event?.getContent()?.let(onEventUnhandledContent)
  }
}
