/*
 * React Native manager for the RNTFingerCV component. It creates one FingerCameraView per mounted
 * instance, routes each JavaScript prop to the matching view setter, maps three command strings to
 * view methods, and exports the Events names as direct events. When React Native drops an
 * instance, it calls the view's onHostDestroy so that the video stops and the background thread
 * quits.
 */
package com.welnoria.app.cv.finger;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class FingerCameraViewManager extends ViewGroupManager<FingerCameraView> {
    /**
     * Command ids JavaScript sends as strings; receiveCommand compares against these exact values.
     */
    public final static String COMMAND_START_FRAMING_VIDEO = "startFrameVideo";
    public final static String COMMAND_UPLOAD_FRAMING_VIDEO = "uploadFrameVideo";
    public final static String COMMAND_STOP_VIDEO = "stopVideo";

    private final static String REACT_CLASS = "RNTFingerCV";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void onDropViewInstance(FingerCameraView view) {
        view.onHostDestroy();
        super.onDropViewInstance(view);
    }

    @Nullable
    @Override
    protected FingerCameraView createViewInstance(ThemedReactContext context) {
        return new FingerCameraView(context);
    }

    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
        // Each event is exported under its JavaScript name as both key and registrationName, e.g.
        // "onFingerEvent" maps to {registrationName: "onFingerEvent"}.
        for (Events event : Events.values()) {
            builder.put(event.toString(), MapBuilder.of("registrationName", event.toString()));
        }
        return builder.build();
    }

    @Override
    public void receiveCommand(FingerCameraView root, String commandId, @Nullable ReadableArray args) {
        if (root == null) {
            throw new AssertionError();
        }

        if(commandId.equals(COMMAND_START_FRAMING_VIDEO)) {
            root.startFrameVideo();
        } else if(commandId.equals(COMMAND_UPLOAD_FRAMING_VIDEO)) {
            root.uploadFrameVideo();
        } else if(commandId.equals(COMMAND_STOP_VIDEO)) {
            root.stopVideo();
        }
    }

    @ReactProp(name = "isProd")
    public void setProd(FingerCameraView view, boolean isProd) {
        view.setProd(isProd);
    }

    @ReactProp(name = "cameraFlashDisabled")
    public void setCameraFlash(FingerCameraView view, boolean cameraFlashDisabled) {
        view.setCameraFlashDisabled(cameraFlashDisabled);
    }

    @ReactProp(name = "conditionBrightnessForce")
    public void setConditionBrightnessForce(FingerCameraView view, boolean brightness) {
        view.setConditionBrightnessForce(brightness);
    }

    @ReactProp(name = "conditionLensCoveredForce")
    public void setConditionLensCoveredForce(FingerCameraView view, boolean lensCovered) {
        view.setConditionLensCoveredForce(lensCovered);
    }

    @ReactProp(name = "conditionGentlePressureForce")
    public void setConditionGentlePressureForce(FingerCameraView view, boolean gentlePressure) {
        view.setConditionGentlePressureForce(gentlePressure);
    }

    @ReactProp(name = "readingUUID")
    public void setReadingUUID(FingerCameraView view, String readingUUID) {
        view.setReadingUUID(readingUUID);
    }

    @ReactProp(name = "videoRecordingLength")
    public void setVideoRecordingLength(FingerCameraView view, int videoRecordingLength) {
        view.setVideoRecordingLength(videoRecordingLength);
    }

    @ReactProp(name = "iso")
    public void setIso(FingerCameraView view, int iso) {
        view.setIso(iso);
    }

    /**
     * The JavaScript prop "exposureDurationTimescale" feeds setExposureTime.
     */
    @ReactProp(name = "exposureDurationTimescale")
    public void setExposureTime(FingerCameraView view, double exposureTime) {
        view.setExposureTime(exposureTime);
    }

    /**
     * toString returns the JavaScript event name, which the exported constants use as both key and
     * registrationName.
     */
    public enum Events {
        EVENT_CAMERA_READY("onCameraReady"),
        EVENT_ON_MOUNT_ERROR("onMountError"),
        EVENT_ON_FINGER_CHECK("onFingerCheckEvent"),
        EVENT_ON_FINGER("onFingerEvent"),
        EVENT_ON_RESOLUTION_CHANGED("onResolutionChanged");

        private final String mName;

        Events(final String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
