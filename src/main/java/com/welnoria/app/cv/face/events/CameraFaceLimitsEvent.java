/*
 * Sends a face-limits result map to JavaScript as an onFaceLimits event for one view. obtain
 * reuses an instance from a synchronized pool of three or allocates a new one, then stores the
 * view tag and the map. dispatch passes that map to the emitter as is.
 */
package com.welnoria.app.cv.face.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.face.FaceCameraViewManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CameraFaceLimitsEvent extends Event<CameraFaceLimitsEvent> {
    private static final Pools.SynchronizedPool<CameraFaceLimitsEvent> EVENTS_POOL = new Pools.SynchronizedPool<>(3);
    /**
     * Set by init each time the instance is obtained, so a reused object carries only the latest
     * payload.
     */
    private WritableMap mResponse;

    private CameraFaceLimitsEvent() {
    }

    public static CameraFaceLimitsEvent obtain(int viewTag, WritableMap response) {
        CameraFaceLimitsEvent event = EVENTS_POOL.acquire();
        if (event == null) {
            event = new CameraFaceLimitsEvent();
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
        return FaceCameraViewManager.Events.EVENT_ON_FACE_LIMITS.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mResponse);
    }
}
