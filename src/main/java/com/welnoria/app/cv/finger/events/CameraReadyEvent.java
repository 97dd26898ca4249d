/*
 * Pools its instances the same way as the face camera's event, but takes its name from
 * FingerCameraViewManager, so it reaches the finger camera view. obtain reuses or builds an
 * instance, and init sets its view tag.
 */
package com.welnoria.app.cv.finger.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.finger.FingerCameraViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Pooled onCameraReady event with an empty payload, sent once the preview size and image reader
 * are set up.
 */
public class CameraReadyEvent extends Event<CameraReadyEvent> {
    private static final Pools.SynchronizedPool<CameraReadyEvent> EVENTS_POOL = new Pools.SynchronizedPool<>(3);

    private CameraReadyEvent() {
    }

    public static CameraReadyEvent obtain(int viewTag) {
        CameraReadyEvent event = EVENTS_POOL.acquire();
        if (event == null) {
            event = new CameraReadyEvent();
        }
        event.init(viewTag);
        return event;
    }

    @Override
    public String getEventName() {
        return FingerCameraViewManager.Events.EVENT_CAMERA_READY.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // The payload map is new and empty on every dispatch; only the name and the view tag carry
        // meaning.
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), Arguments.createMap());
    }
}
