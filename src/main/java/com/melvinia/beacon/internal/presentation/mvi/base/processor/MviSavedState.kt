/*
 * Saves the reducer's current state into a Bundle under a key derived from the view name, and
 * restores it later; only Serializable states are kept.
 */
package com.melvinia.beacon.internal.presentation.mvi.base.processor

import android.os.Bundle
import java.io.Serializable
import timber.log.Timber

class MviSavedState<A, S, E>(private val viewModel: MviViewModel<A, S, E>) {
  private val key = "${viewModel.viewName}_SAVED_STATE"

  fun restore(bundle: Bundle) {
    // A missing key gives null, so the reducer's state is left unchanged.
    val savedVersion = bundle.getSerializable(key) as? S
    savedVersion?.let {
      viewModel.reducer.setState(it)
    }
  }

  fun save(bundle: Bundle) {
    // Before any setState this saves the reducer's initial state.
    val state = viewModel.reducer.getState()

    if (state is Serializable) {
      bundle.putSerializable(key, state)
    } else {
      Timber.w("Called savedState with a non serializable state. Skipping.")
    }
  }
}
