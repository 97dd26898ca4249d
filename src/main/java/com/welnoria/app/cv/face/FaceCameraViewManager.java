/*
 * Defines the RNTCV native component. It creates a FaceCameraView for each instance, maps three
 * props and five string commands onto it, and declares the direct event names JavaScript can
 * subscribe to. Dropping a view runs the view's destroy path before the base class releases it.
 */
package com.welnoria.app.cv.face;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class FaceCameraViewManager extends ViewGroupManager<FaceCameraView> {
    /**
     * Returned by getName; JavaScript must use this exact component name.
     */
    private static final String REACT_CLASS = "RNTCV";

    /**
     * receiveCommand compares command ids to the incoming string with equals, so these values must
     * match the JavaScript side exactly.
     */
    public static final String COMMAND_STOP_VIDEO = "stopVideo";
    public static final String COMMAND_CANCEL_VIDEO = "cancelVideo";

    public static final String COMMAND_START_FRAMING_VIDEO = "startFrameVideo";
    public static final String COMMAND_UPLOAD_FRAMING_VIDEO = "uploadFrameVideo";
    public static final String COMMAND_CONDITIONS_CHANGED = "conditionsChanged";

    /**
     * Each constant's string is both the native event name and its JavaScript registration name.
     * The event classes return these strings from getEventName through toString.
     */
    public enum Events{

        EVENT_CAMERA_READY("onCameraReady"),
        EVENT_ON_MOUNT_ERROR("onMountError"),
        EVENT_ON_FACE_LIMITS("onFaceLimits"),

        EVENT_ON_BRIGHTNESS_DETECTED("onBrightnessDetected"),

        EVENT_ON_VIDEO_EVENT("onVideoEvent");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

    }

    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected FaceCameraView createViewInstance(@NonNull ThemedReactContext reactContext) {
        return new FaceCameraView(reactContext);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // For every Events value, builds an entry such as onCameraReady -> {registrationName:
        // onCameraReady}, registering each as a direct event.
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        for (Events event : Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    public void onDropViewInstance(FaceCameraView view) {
        // Stops any recording and quits the view's background thread before the base class
        // detaches the view.
        view.onHostDestroy();
        super.onDropViewInstance(view);
    }

    @Override
    public void receiveCommand(@NonNull FaceCameraView root, String commandId, @Nullable ReadableArray parameters) {
        if (root == null) {
            throw new AssertionError();
        }
        // Each branch returns after dispatching, so at most one command runs; an unknown id does
        // nothing.
        if(commandId.equals(COMMAND_STOP_VIDEO)) {
            root.stopVideo();
            return;
        }
        if(commandId.equals(COMMAND_CANCEL_VIDEO)) {
            root.cancelVideo();
            return;
        }
        if(commandId.equals(COMMAND_START_FRAMING_VIDEO)) {
            root.startFrameVideo();
            return;
        }
        if(commandId.equals(COMMAND_UPLOAD_FRAMING_VIDEO)) {
            root.uploadFrameVideo();
            return;
        }
        if(commandId.equals(COMMAND_CONDITIONS_CHANGED)) {
            // Only conditionsChanged reads a parameter, taking the first array element as a
            // string.
            root.conditionsChanged(parameters.getString(0));
        }
    }

    @ReactProp(name = "isProd")
    public void setProd(FaceCameraView view, boolean prod) {
        view.setProd(prod);
    }

    @ReactProp(name = "readingUUID")
    public void setReadingUUID(FaceCameraView view, String uuid) {
        view.setReadingUUID(uuid);
    }

    @ReactProp(name = "videoRecordingLength")
    public void setVideoRecordingLength(FaceCameraView view, int recordingLengthSeconds) {
        view.setVideoRecordingLength(recordingLengthSeconds);
    }
}
