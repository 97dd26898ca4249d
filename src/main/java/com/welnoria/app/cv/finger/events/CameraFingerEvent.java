/*
 * Sends a per-view finger event to JavaScript whose payload is built from two strings at dispatch
 * time. obtain takes an instance from a synchronized pool of up to three, or allocates one when
 * the pool is empty. init then overwrites the view tag and both strings, so nothing from an
 * earlier use of a pooled instance survives.
 */
package com.welnoria.app.cv.finger.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.finger.FingerCameraViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event carrying a finger detection event name and an optional error.
 */
public class CameraFingerEvent extends Event<CameraFingerEvent> {

    /**
     * Sent as the name key of the payload; the React event name itself is fixed by getEventName.
     */
    private String event;
    private String error;
    private static final Pools.SynchronizedPool<CameraFingerEvent> EVENTS_POOL =
            new Pools.SynchronizedPool<>(3);

    private CameraFingerEvent() {
    }

    public static CameraFingerEvent obtain(int viewTag, String event, String error) {
        CameraFingerEvent fingerEvent = EVENTS_POOL.acquire();
        if (fingerEvent == null) {
            fingerEvent = new CameraFingerEvent();
        }
        fingerEvent.init(viewTag, event, error);
        return fingerEvent;
    }

    private void init(int viewTag, String event, String error) {
        super.init(viewTag);
        this.event = event;
        this.error = error;
    }

    @Override
    public String getEventName() {
        return FingerCameraViewManager.Events.EVENT_ON_FINGER.toString();
    }

    @Override
    public short getCoalescingKey() {
        // All events of a given view type can be coalesced.
        return 0;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    /**
     * Creates a new map on every dispatch rather than keeping one, with keys name and error copied
     * from the fields.
     */
    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        event.putString("name", this.event);
        event.putString("error", this.error);
        return event;
    }
}
