/*
 * Sends an onVideoEvent to JavaScript whose payload holds a name and a fileName. It shares the
 * JavaScript event name with CameraFaceEvent, so listeners tell the two apart by payload: this one
 * carries fileName, the other carries error. obtain takes an instance from a pool of three or
 * allocates one, then init sets the view tag and both strings.
 */
package com.welnoria.app.cv.face.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.face.FaceCameraViewManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CameraVideoRecordedEvent extends Event<CameraVideoRecordedEvent> {
    private static final Pools.SynchronizedPool<CameraVideoRecordedEvent> EVENTS_POOL = new Pools.SynchronizedPool<>(3);

    private String event;
    private String fileName;

    private CameraVideoRecordedEvent() {
    }

    public static CameraVideoRecordedEvent obtain(int viewTag, String event, String fileName) {
        CameraVideoRecordedEvent videoRecordedEvent = EVENTS_POOL.acquire();
        if (videoRecordedEvent == null) {
            videoRecordedEvent = new CameraVideoRecordedEvent();
        }

        videoRecordedEvent.init(viewTag, event, fileName);
        return videoRecordedEvent;
    }

    private void init(int viewTag, String event, String fileName) {
        super.init(viewTag);
        this.event = event;
        this.fileName = fileName;
    }

    @Override
    public String getEventName() {
        return FaceCameraViewManager.Events.EVENT_ON_VIDEO_EVENT.toString();
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    /**
     * Builds a new map on each dispatch with the keys name and fileName, filled from the fields
     * set by the last init.
     */
    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();

        event.putString("name", this.event);
        event.putString("fileName", this.fileName);

        return event;
    }

    /**
     * Uses the same constant key as CameraFaceEvent under the same event name, so the two types
     * cannot be told apart by name and key.
     */
    @Override
    public short getCoalescingKey() {
        return 0;
    }
}
