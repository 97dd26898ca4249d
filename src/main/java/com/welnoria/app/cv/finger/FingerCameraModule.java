/*
 * React Native bridge module that answers camera queries from JavaScript through promises. Two of
 * its methods ask CameraUtils.getBestCamera for a camera and treat null as "no usable camera".
 * Every method catches any exception and rejects the promise with it, so JavaScript sees failures
 * as rejections and never as crashes.
 */
package com.welnoria.app.cv.finger;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.util.Pair;
import android.util.Size;

import com.welnoria.app.cv.finger.utils.CameraStatistics;
import com.welnoria.app.cv.finger.utils.CameraUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;

public class FingerCameraModule extends ReactContextBaseJavaModule {
    private final static String TAG = "FingerCameraModule";

    private ReactApplicationContext reactContext;

    public FingerCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module in NativeModules.
        return "FingerCameraModule";
    }

    @ReactMethod
    public void isCameraLegacy(Promise promise) {
        try {
            Pair<String, CamcorderProfile> bestCamera = CameraUtils.getBestCamera(reactContext, false);

            if(bestCamera == null) {
                promise.resolve(true);
                return;
            }

            promise.resolve(false);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getCamerasStatistics(Promise promise) {
        try {
            ArrayList<CameraStatistics> cameraStatistics = CameraUtils.getCameraStatistics(reactContext);

            WritableArray result = Arguments.createArray();

            for(CameraStatistics camera : cameraStatistics) {
                WritableMap item = Arguments.createMap();
                item.putString("cameraId", camera.cameraId);
                item.putString("cameraHardwareLevel", camera.cameraHardwareLevel);
                item.putString("cameraPosition", camera.cameraPosition);
                item.putString("cameraHighSpeedCameraProfileBest", camera.cameraHighSpeedCameraProfileBest);

                result.pushMap(item);
            }

            promise.resolve(result);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getSupportedPreviewSizes(Promise promise) {
        try {
            CameraManager manager = (CameraManager) reactContext.getSystemService(Context.CAMERA_SERVICE);
            Pair<String, CamcorderProfile> bestCamera = CameraUtils.getBestCamera(reactContext, false);

            WritableMap response = Arguments.createMap();

            if(bestCamera == null) {
                promise.resolve(response);
                return;
            }

            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(bestCamera.first);
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);


            Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);

            WritableArray previewSizes = Arguments.createArray();
            for(Size size : sizes) {
                previewSizes.pushString(size.toString());
            }

            response.putArray("previewSizes", previewSizes);

            promise.resolve(response);

        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
