/*
 * Reports a named video event with an error string to JavaScript under onVideoEvent. obtain reuses
 * a pooled instance or allocates one, and init then sets the view tag and both strings. dispatch
 * turns the strings into a fresh map at send time.
 */
package com.welnoria.app.cv.face.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.face.FaceCameraViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CameraFaceEvent extends Event<CameraFaceEvent> {
    private static final Pools.SynchronizedPool<CameraFaceEvent> EVENTS_POOL = new Pools.SynchronizedPool<>(3);

    /**
     * Sent under the name key of the payload, next to error under the error key.
     */
    private String event;
    private String error;

    private CameraFaceEvent() {
    }

    public static CameraFaceEvent obtain(int viewTag, String event, String error) {
        CameraFaceEvent eventObj = EVENTS_POOL.acquire();
        if (eventObj == null) {
            eventObj = new CameraFaceEvent();
        }

        eventObj.init(viewTag, event, error);
        return eventObj;
    }

    private void init(int viewTag, String event, String error) {
        super.init(viewTag);
        this.event = event;
        this.error = error;
    }

    @Override
    public String getEventName() {
        return FaceCameraViewManager.Events.EVENT_ON_VIDEO_EVENT.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();

        event.putString("name", this.event);
        event.putString("error", this.error);

        return event;
    }

    /**
     * Returns the same key for every instance, so the dispatcher cannot tell one pending event of
     * this type from another by key alone.
     */
    @Override
    public short getCoalescingKey() {
        return 0;
    }
}
