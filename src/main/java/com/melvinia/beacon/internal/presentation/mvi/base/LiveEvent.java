/*
 * Wraps every result in a fresh Event before publishing it to LiveData, which observers read
 * through getLiveData.
 */
package com.melvinia.beacon.internal.presentation.mvi.base;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class LiveEvent<T> {

    private final MutableLiveData<Event<T>> _liveData = new MutableLiveData<>();
    public final LiveData<Event<T>> getLiveData() {
        return _liveData;
    }

    /**
     * Callable from any thread; LiveData applies the value later on the main thread.
     */
    public final void postResult(T value) {
        _liveData.postValue(new Event<>(value));
    }

    /**
     * Main thread only; the value is applied at once.
     */
    public final void setResult(T value) {
        _liveData.setValue(new Event<>(value));
    }
}
