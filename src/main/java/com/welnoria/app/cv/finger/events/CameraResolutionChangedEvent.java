/*
 * Forwards a caller-built WritableMap to JavaScript as the resolution-changed event of a given
 * view. obtain pulls an instance from a synchronized pool of up to three, creating one if the pool
 * has none. init resets the view tag and replaces the stored map before the instance is returned.
 */
package com.welnoria.app.cv.finger.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.finger.FingerCameraViewManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event emitted when the camera resolution changes.
 */
public class CameraResolutionChangedEvent extends Event<CameraResolutionChangedEvent> {

    private WritableMap mResponse;
    private static final Pools.SynchronizedPool<CameraResolutionChangedEvent> EVENTS_POOL =
            new Pools.SynchronizedPool<>(3);

    private CameraResolutionChangedEvent() {
    }

    public static CameraResolutionChangedEvent obtain(int viewId, WritableMap response) {
        CameraResolutionChangedEvent event = EVENTS_POOL.acquire();
        if (event == null) {
            event = new CameraResolutionChangedEvent();
        }
        event.init(viewId, response);
        return event;
    }

    private void init(int viewId, WritableMap response) {
        super.init(viewId);
        mResponse = response;
    }

    @Override
    public String getEventName() {
        return FingerCameraViewManager.Events.EVENT_ON_RESOLUTION_CHANGED.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // Sends the stored map unchanged, so whatever keys the caller put in it become the event
        // payload.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mResponse);
    }
}
