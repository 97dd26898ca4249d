/*
 * Hosts the face camera preview as a React Native view and forwards props and commands to a
 * FaceCamera instance. The constructor picks the best camera and profile. If there is none, it
 * emits a FACE_ERROR event and leaves faceCamera null, which turns every forwarding method into a
 * no-op. Otherwise it starts a background HandlerThread, inflates the texture layout into itself,
 * and passes the handler, camera choice, view and root to FaceCamera. Destruction stops any
 * recording and then quits the thread.
 */
package com.welnoria.app.cv.face;

import android.media.CamcorderProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.welnoria.app.R;
import com.welnoria.app.cv.face.utils.CameraUtils;
import com.welnoria.app.cv.face.utils.FaceCameraViewHelper;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

public class FaceCameraView extends FrameLayout implements LifecycleEventListener {
    /**
     * Null when no camera was found at construction; every public forwarder checks this first.
     */
    private FaceCamera faceCamera;

    /**
     * Runs on bgThread's looper and is passed to FaceCamera, so work posted there runs off the UI
     * thread.
     */
    protected Handler bgHandler;
    protected HandlerThread bgThread;

    private ThemedReactContext mThemedReactContext;
    public FaceCameraView(ThemedReactContext themedReactContext) {
        super(themedReactContext);

        this.mThemedReactContext = themedReactContext;

        Pair<String, CamcorderProfile> cameraPair = CameraUtils.getBestCamera(mThemedReactContext);
        if (cameraPair == null) {
            FaceCameraViewHelper.emitFaceEvent(this, "FACE_ERROR", "No camera available");
            return;
        }

        // The thread must exist before FaceCamera is built, because FaceCamera receives its
        // handler.
        startBackgroundThread();

        View rootView = inflate(mThemedReactContext, R.layout.texture_view, this);
        faceCamera = new FaceCamera(mThemedReactContext, bgHandler, cameraPair, this, rootView);
    }

    private void startBackgroundThread() {
        bgThread = new HandlerThread("FaceCameraHandlerThread");
        bgThread.start();
        bgHandler = new Handler(bgThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due finish before the looper stops. Nulling the
     * field makes later calls do nothing.
     */
    private void cleanup() {
        if(bgThread != null) {
            bgThread.quitSafely();
            bgThread = null;
        }
    }

    @Override
    public void onHostResume() {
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

    @Override
    public void onHostDestroy() {
        // Recording is stopped before the thread that serves the camera is quit.
        if (faceCamera != null) faceCamera.stopVideo();
        cleanup();
    }

    public void setProd(boolean prod) {
        if(faceCamera == null)
            return;

        faceCamera.setProd(prod);
    }

    public void setReadingUUID(String uuid) {
        if(faceCamera == null)
            return;

        faceCamera.setReadingUUID(uuid);
    }

    public void setVideoRecordingLength(int recordLengthSeconds) {
        if(faceCamera == null)
            return;

        faceCamera.setVideoRecordingLength(recordLengthSeconds);
    }

    public void stopVideo() {
        if(faceCamera == null)
            return;

        faceCamera.stopVideo();
    }

    public void cancelVideo() {
        if(faceCamera == null)
            return;

        faceCamera.cancelVideo();
    }

    public void startFrameVideo() {
        if(faceCamera == null)
            return;

        faceCamera.startFrameVideo();
    }

    public void uploadFrameVideo() {
        if(faceCamera == null)
            return;

        faceCamera.uploadFrameVideo();
    }

    public void conditionsChanged(String conditions) {
        if(faceCamera == null)
            return;

        faceCamera.conditionsChanged(conditions);
    }

    public FaceCamera getFaceCamera() {
        return faceCamera;
    }
}
