package com.melvinia.beacon.internal.presentation.mvi.base.processor

/**
 * An object that can receive events of the specified type.
 */
fun interface EventSink<in E> {
  fun emitEvent(event: E)

  /**
   * Lets an implementation write event.postEvent() instead of emitEvent(event).
   */
  fun E.postEvent() = emitEvent(this)
}
