/*
 * Sends native camera and face events to the React Native side. Each method reads the ReactContext
 * from the view, posts to the native-modules queue thread, builds the event for the view's id
 * there and dispatches it through UIManagerModule's event dispatcher. The view's context must be a
 * ReactContext, or the cast fails before anything is posted.
 */
package com.welnoria.app.cv.face.utils;

import android.view.ViewGroup;

import com.welnoria.app.cv.face.events.CameraFaceBrightnessEvent;
import com.welnoria.app.cv.face.events.CameraFaceEvent;
import com.welnoria.app.cv.face.events.CameraFaceLimitsEvent;
import com.welnoria.app.cv.face.events.CameraReadyEvent;
import com.welnoria.app.cv.face.events.CameraVideoRecordedEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;

public class FaceCameraViewHelper {
    /**
     * Carries no payload beyond the view id.
     */
    public static void emitCameraReadyEvent(final ViewGroup view) {
        final ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                CameraReadyEvent e = CameraReadyEvent.obtain(view.getId());
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(e);
            }
        });
    }

    /**
     * The payload map is filled on the caller's thread and captured by the Runnable, so the posted
     * task only builds and dispatches the event.
     */
    public static void emitFaceLimitsEvent(final ViewGroup view, int left, int right, int top, int bottom, int noseBridge) {
        final WritableMap response = Arguments.createMap();
        response.putInt("left", left);
        response.putInt("right", right);
        response.putInt("top", top);
        response.putInt("bottom", bottom);
        response.putInt("noseBridge", noseBridge);

        final ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                CameraFaceLimitsEvent e = CameraFaceLimitsEvent.obtain(view.getId(), response);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(e);
            }
        });
    }

    /**
     * Sends a single integer under the brightness key, built on the caller's thread like the
     * limits payload.
     */
    public static void emitFaceBrightnessEvent(final ViewGroup view, int brightness) {
        final WritableMap response = Arguments.createMap();
        response.putInt("brightness", brightness);

        final ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                CameraFaceBrightnessEvent e = CameraFaceBrightnessEvent.obtain(view.getId(), response);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(e);
            }
        });
    }

    /**
     * event and data are handed unchanged to CameraVideoRecordedEvent along with the view id.
     */
    public static void emitVideoRecordedEvent(final ViewGroup view, final String event, final String data) {
        final ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                CameraVideoRecordedEvent e = CameraVideoRecordedEvent.obtain(view.getId(), event, data);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(e);
            }
        });
    }

    /**
     * Sends a named event with an optional string payload; FaceCameraUploader calls it with null
     * data for VIDEO_UPLOADED, VIDEO_UPLOAD_ERROR and VIDEO_UPLOAD_RETRY.
     */
    public static void emitFaceEvent(final ViewGroup view, final String event, final String data) {
        final ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(new Runnable() {
            @Override
            public void run() {
                CameraFaceEvent e = CameraFaceEvent.obtain(view.getId(), event, data);
                reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(e);
            }
        });
    }
}
