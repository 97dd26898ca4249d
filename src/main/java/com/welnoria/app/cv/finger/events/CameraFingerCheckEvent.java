/*
 * Wraps a prebuilt WritableMap as a React Native view event sent to JavaScript under the
 * finger-check event name. The private constructor leaves obtain as the only entry point. obtain
 * takes an instance from a synchronized pool of up to three, or allocates one when the pool is
 * empty, then sets the view tag and payload.
 */
package com.welnoria.app.cv.finger.events;

import androidx.core.util.Pools;

import com.welnoria.app.cv.finger.FingerCameraViewManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class CameraFingerCheckEvent extends Event<CameraFingerCheckEvent> {

  private WritableMap mResponse;
  private static final Pools.SynchronizedPool<CameraFingerCheckEvent> EVENTS_POOL =
    new Pools.SynchronizedPool<>(3);

  private CameraFingerCheckEvent() {
  }

  public static CameraFingerCheckEvent obtain(int viewId, WritableMap response) {
    CameraFingerCheckEvent event = EVENTS_POOL.acquire();
    if (event == null) {
      event = new CameraFingerCheckEvent();
    }
    event.init(viewId, response);
    return event;
  }

    private void init(int viewID, WritableMap response) {
        super.init(viewID);
        mResponse = response;
    }

  @Override
  public String getEventName() {
    return FingerCameraViewManager.Events.EVENT_ON_FINGER_CHECK.toString();
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // Passes the caller's map through unchanged, with no keys added by this class.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), mResponse);
  }
}
