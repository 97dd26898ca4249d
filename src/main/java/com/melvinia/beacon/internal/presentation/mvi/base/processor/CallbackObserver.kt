/*
 * Adapts a lambda into a LiveData Observer that runs it with each value.
 */
package com.melvinia.beacon.internal.presentation.mvi.base.processor

import androidx.lifecycle.Observer

class CallbackObserver<T>(private val callback: (T) -> Unit) : Observer<T> {
  override fun onChanged(value: T) = callback(value)
}
