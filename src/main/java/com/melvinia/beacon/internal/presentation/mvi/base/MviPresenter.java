/*
 * Presenter contract that joins one-shot state events from StateProducer, lifecycle observation,
 * action handling with a given state, and current-state reads.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;

public interface MviPresenter extends StateProducer, LifecycleObserver {
    void onAction(MviAction action, ViewState state);
    LiveData<ViewState> getViewState();
    ViewState getCurrentState();
}
