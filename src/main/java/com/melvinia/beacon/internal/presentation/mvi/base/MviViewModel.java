package com.melvinia.beacon.internal.presentation.mvi.base;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

public abstract class MviViewModel extends ViewModel {

    /**
     * Wrapped in Event, so across all observers only the first getContent call receives each
     * value.
     */
    public abstract MediatorLiveData<Event<ViewEvent>> getStateLiveData();

    public abstract void observe(LifecycleOwner owner);

    public abstract void dispatch(MviAction action);

    public abstract MediatorLiveData<ViewState> getEffects();
}
