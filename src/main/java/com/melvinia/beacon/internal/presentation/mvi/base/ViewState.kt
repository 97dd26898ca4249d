/*
 * Lists the states a view can render; the object states carry no data, while Failure carries its
 * exception.
 */
package com.melvinia.beacon.internal.presentation.mvi.base

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

/**
 * The marker interface for a View's state.
 */
internal interface ViewState {

  object Idle : ViewState

  object Loading : ViewState

  object Empty : ViewState

  object Ready : ViewState

  open class Failure(val exception: Throwable) : ViewState {

    /**
     * Every Failure, UnhandledFailure included, logs its exception when constructed.
     */
    init {
      Timber.e(exception)
    }

    fun isSdkInitException(): Boolean = exception is SDKInitException
  }

  class UnhandledFailure(error: Throwable) : Failure(error)
}
