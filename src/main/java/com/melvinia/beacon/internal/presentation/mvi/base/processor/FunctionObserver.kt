/*
 * Wraps a function as a LiveData Observer that is invoked with each emitted value.
 */
package com.melvinia.beacon.internal.presentation.mvi.base.processor

import androidx.lifecycle.Observer

class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T> {
  override fun onChanged(value: T) = function(value)
}
