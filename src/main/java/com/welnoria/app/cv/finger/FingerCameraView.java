/*
 * Native view that hosts a TextureView and a FingerCamera for one mounted component. The
 * constructor picks the best camera; with none it emits a FINGER_ERROR event and leaves
 * fingerCamera null, so every setter and command below returns without effect. Otherwise it starts
 * a background HandlerThread and builds the FingerCamera with the texture view, the thread's
 * handler, the chosen camera and this view. Props and commands from the view manager are forwarded
 * to FingerCamera, and onHostDestroy stops the video and then quits the thread.
 */
package com.welnoria.app.cv.finger;

import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.welnoria.app.R;
import com.welnoria.app.cv.finger.utils.CameraUtils;
import com.welnoria.app.cv.finger.utils.FingerCameraViewHelper;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

public class FingerCameraView extends FrameLayout implements LifecycleEventListener {

    private ThemedReactContext mThemedReactContext;
    private TextureView textureView;
    private FingerCamera fingerCamera;

    /**
     * The thread and its handler are created only when a camera was found; bgHandler is the one
     * given to FingerCamera.
     */
    protected HandlerThread bgThread;
    protected Handler bgHandler;

    public FingerCameraView(ThemedReactContext context) {
        super(context);
        mThemedReactContext = context;

        Pair<String, CamcorderProfile> bestCamera = CameraUtils.getBestCamera(context, false);

        if(bestCamera == null) {
            FingerCameraViewHelper.emitFingerEvent(FingerCameraView.this, "FINGER_ERROR", "No camera available");
            return;
        }

        // Must run before FingerCamera is built, because bgHandler comes from this thread's
        // looper.
        startBackgroundThread();

        // The layout is inflated with this view as its root, so the returned view is this one and
        // findViewById searches the inflated children.
        View view = View.inflate(mThemedReactContext, R.layout.texture_view, this);

        textureView = view.findViewById(R.id.texture_view);
        fingerCamera = new FingerCamera(textureView, context, bgHandler, bestCamera, this);
    }

    private void startBackgroundThread() {
        bgThread = new HandlerThread("FingerCameraHandlerThread");
        // Start the thread
        bgThread.start();
        // Get the handler for the thread
        bgHandler = new Handler(bgThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops; nulling the
     * field turns a second call into a no-op, while bgHandler keeps its value.
     */
    private void cleanup() {
        if (bgThread != null) {
            bgThread.quitSafely();
            bgThread = null;
        }
    }

    @Override
    public void onHostResume() {
        // Runs cleanup on the background thread itself, after any tasks already queued before it.
        bgHandler.post(new Runnable() {

            @Override
            public void run() {
                cleanup();
            }
        });
    }

    @Override
    public void onHostPause() {

    }

    public void setProd(boolean isProd) {
        // Each forwarding method below returns early when no camera was found, so props set on a
        // camera-less view are dropped.
        if(fingerCamera == null) return;
        fingerCamera.setProd(isProd);
    }

    public void setCameraFlashDisabled(boolean cameraFlashDisabled) {
        if(fingerCamera == null) return;
        fingerCamera.setCameraFlashDisabled(cameraFlashDisabled);
    }

    public void setConditionBrightnessForce(boolean brightness) {
        if(fingerCamera == null) return;
        fingerCamera.setConditionBrightnessForce(brightness);
    }

    public void setConditionLensCoveredForce(boolean lensCovered) {
        if(fingerCamera == null) return;
        fingerCamera.setConditionLensCoveredForce(lensCovered);
    }

    public void setConditionGentlePressureForce(boolean gentlePressure) {
        if(fingerCamera == null) return;
        fingerCamera.setConditionGentlePressureForce(gentlePressure);
    }

    public void setReadingUUID(String readingUUID) {
        if(fingerCamera == null) return;
        fingerCamera.setReadingUUID(readingUUID);
    }

    public void setVideoRecordingLength(int length) {
        if(fingerCamera == null) return;
        fingerCamera.setVideoRecordingLength(length);
    }

    public void startFrameVideo() {
        if(fingerCamera == null) return;
        fingerCamera.startFrameVideo();
    }

    public void uploadFrameVideo() {
        if(fingerCamera == null) return;
        fingerCamera.uploadFrameVideo();
    }

    public void stopVideo() {
        if(fingerCamera == null) return;
        fingerCamera.stopVideo();
    }

    public void setIso(int iso) {
        if(fingerCamera == null) return;
        fingerCamera.setIso(iso);
    }

    public void setExposureTime(double exposureTime) {
        if(fingerCamera == null) return;
        fingerCamera.setExposureTime(exposureTime);
    }

    @Override
    public void onHostDestroy() {
        // Video is stopped before the thread is quit.
        if (fingerCamera != null) fingerCamera.stopVideo();
        cleanup();
    }

    /**
     * Null when no camera was found at construction.
     */
    public FingerCamera getFingerCamera() {
        return fingerCamera;
    }
}
