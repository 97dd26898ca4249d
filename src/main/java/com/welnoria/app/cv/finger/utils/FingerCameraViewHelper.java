/*
 * Sends camera status from native code to the React Native view as events. Each method casts the
 * view's context to ReactContext, then posts to the native-modules queue thread a task that builds
 * the event with the view's id and hands it to UIManagerModule's event dispatcher. Payload maps
 * are filled on the calling thread, and only event creation and dispatch run on the queue thread.
 * The view must be hosted in a ReactContext, or the cast throws.
 */
package com.welnoria.app.cv.finger.utils;

import android.view.ViewGroup;

import com.welnoria.app.cv.finger.events.CameraFingerCheckEvent;
import com.welnoria.app.cv.finger.events.CameraFingerEvent;
import com.welnoria.app.cv.finger.events.CameraReadyEvent;
import com.welnoria.app.cv.finger.events.CameraResolutionChangedEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.UIManagerModule;

public class FingerCameraViewHelper {
    /**
     * Carries no payload beyond the view id.
     */
    public static void emitCameraReadyEvent(ViewGroup view) {
        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                    @Override
                    public void run() {
                        CameraReadyEvent event = CameraReadyEvent.obtain(view.getId());
                        reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
                    }
                }
        );
    }

    /**
     * The parameters go out under the shorter keys isFingerBright, isLensCovered and
     * isPressureGentle, which the receiving side has to match.
     */
    public static void emitFingerCheckEvent(ViewGroup view, boolean isFingerBrightEnough, boolean isLensesFullyCovered, boolean isPressureGentle) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("isFingerBright", isFingerBrightEnough);
        event.putBoolean("isLensCovered", isLensesFullyCovered);
        event.putBoolean("isPressureGentle", isPressureGentle);

        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                    @Override
                    public void run() {
                        CameraFingerCheckEvent cameraFingerCheckEvent = CameraFingerCheckEvent.obtain(view.getId(), event);
                        reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(cameraFingerCheckEvent);
                    }
                }
        );
    }

    /**
     * Status and url go into CameraFingerEvent as given; the uploader passes statuses such as
     * FINGER_UPLOAD_STARTED with a null url.
     */
    public static void emitFingerEvent(ViewGroup view, String status, String url) {
        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                    @Override
                    public void run() {
                        CameraFingerEvent event = CameraFingerEvent.obtain(view.getId(), status, url);
                        reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(event);
                    }
                }
        );
    }

    /**
     * iso is unboxed for putInt and the Long is widened to a double by putDouble, so a null for
     * either throws a NullPointerException before anything is posted.
     */
    public static void emitResolutionChangedEvent(ViewGroup view, Integer iso, Long exposureDurationTimescale) {
        WritableMap event = Arguments.createMap();
        event.putInt("iso", iso);
        event.putDouble("exposureDurationTimescale", exposureDurationTimescale);

        ReactContext reactContext = (ReactContext) view.getContext();
        reactContext.runOnNativeModulesQueueThread(
                new Runnable() {
                    @Override
                    public void run() {
                        CameraResolutionChangedEvent cameraResolutionChangedEvent = CameraResolutionChangedEvent.obtain(view.getId(), event);
                        reactContext.getNativeModule(UIManagerModule.class).getEventDispatcher().dispatchEvent(cameraResolutionChangedEvent);
                    }
                }
        );
    }
}
