/*
 * Sends a brightness result map to JavaScript as an onBrightnessDetected event for one view.
 * Instances come from a small synchronized pool through obtain, which reuses a pooled object or
 * creates one, then sets the view tag and payload. dispatch sends the stored map unchanged.
 */
package com.welnoria.app.cv.face.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.face.FaceCameraViewManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CameraFaceBrightnessEvent extends Event<CameraFaceBrightnessEvent> {
    /**
     * Holds at most three idle instances. acquire returns null when the pool is empty, and obtain
     * handles that by allocating a new one.
     */
    private static final Pools.SynchronizedPool<CameraFaceBrightnessEvent> EVENTS_POOL = new Pools.SynchronizedPool<>(3);
    private WritableMap mResponse;

    private CameraFaceBrightnessEvent() {
    }

    public static CameraFaceBrightnessEvent obtain(int viewTag, WritableMap response) {
        CameraFaceBrightnessEvent event = EVENTS_POOL.acquire();
        if (event == null) {
            event = new CameraFaceBrightnessEvent();
        }
        event.init(viewTag, response);
        return event;
    }

    private void init(int viewTag, WritableMap response) {
        super.init(viewTag);
        mResponse = response;
    }

    @Override
    public String getEventName() {
        return FaceCameraViewManager.Events.EVENT_ON_BRIGHTNESS_DETECTED.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mResponse);
    }
}
