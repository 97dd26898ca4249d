/*
 * Exposes two promise-based camera queries to JavaScript, both delegating to CameraUtils with the
 * application context. Any exception from those helpers rejects the promise, so the failure
 * reaches JavaScript instead of escaping into the bridge.
 */
package com.welnoria.app.cv.face;

import androidx.annotation.NonNull;

import com.welnoria.app.cv.face.utils.CameraUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class FaceCameraModule extends ReactContextBaseJavaModule {

    /**
     * Also returned by getName, so this is the name JavaScript uses to find the module.
     */
    private final static String TAG = "FaceCameraModule";

    private ReactApplicationContext reactContext;

    public FaceCameraModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void getCameraType(Promise promise) {
        try {
            promise.resolve(CameraUtils.getCameraType(reactContext));
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isCameraLegacy(Promise promise) {
        try {
            // Resolves true when CameraUtils finds no usable camera and profile pair.
            // FaceCameraView makes the same null check when it decides not to create a camera.
            promise.resolve(CameraUtils.getBestCamera(reactContext) == null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
