/*
 * Runs one camera2 device, picked by the id in cameraPair, behind a TextureView that is scaled to
 * cover the display. Once the surface exists it either streams a preview or records a video of
 * fixed length with MediaRecorder; both modes also feed a one-slot JPEG ImageReader. Frames that
 * arrive at least 125 ms apart are decoded, rotated and passed to face detection, and every eighth
 * analysed frame emits face-bounds and brightness events and adds an Analytics record. The capture
 * builder, sessions, counters and analytics list are fields shared by the background handler, the
 * main looper and the detector callback. readingUUID and videoRecordingLength must be set before
 * the surface becomes available for recording to be chosen.
 */
package com.welnoria.app.cv.face;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.RggbChannelVector;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welnoria.app.R;
import com.welnoria.app.cv.breathing.MotionDetection;
import com.welnoria.app.cv.face.utils.Analytics;
import com.welnoria.app.cv.face.utils.CameraUtils;
import com.welnoria.app.cv.face.utils.ConditionsPairs;
import com.welnoria.app.cv.face.utils.FaceBoundaries;
import com.welnoria.app.cv.face.utils.FaceCameraUploader;
import com.welnoria.app.cv.face.utils.FaceCameraViewHelper;
import com.welnoria.app.cv.face.utils.FaceUtils;
import com.welnoria.app.cv.utils.CVUtils;
import com.welnoria.app.cv.utils.CompareSizesByArea;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.mlkit.vision.face.FaceContour;

import j$.util.Collection$_EL;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its camera device, sessions, recorder and reader from the moment its surface
 * is ready until stop() closes them.
 */
public class FaceCamera {
    private static final String TAG = "FaceCamera";
    /**
     * Degrees used both to rotate decoded JPEG frames and as the MediaRecorder orientation hint;
     * set once in setupPreview.
     */
    private int totalRotation;
    /**
     * Caps on the preview size search, given in sensor (landscape) terms after any width/height
     * swap.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Used both to throttle frame analysis and to space snapshot requests while recording, giving
     * about 8 frames per second.
     */
    private static final long CALCULATION_TIME_BETWEEN_FRAMES_MS = 125;

    private Size previewSize;
    private Size imageSize;
    private TextureView textureView;
    private FaceCameraView faceCameraView;
    private CameraManager cameraManager;
    private CameraDevice cameraDevice;
    private CameraCaptureSession recordCaptureSession;
    private CameraCaptureSession previewCaptureSession;
    private Pair<String, CamcorderProfile> cameraPair;
    private CaptureRequest.Builder captureRequestBuilder;
    private MediaRecorder mediaRecorder;
    private boolean isRecording;
    /**
     * AWBMode and rggbChannelVector are read from whichever request template was built last;
     * exposureTime and iso come from the last completed repeating capture; all stay null until
     * then.
     */
    private Integer AWBMode;
    private RggbChannelVector rggbChannelVector;
    private Long exposureTime;
    private Integer iso;
    private String readingUUID;
    private FaceCameraUploader faceCameraUploader;
    /**
     * Zero means the first frame that arrives always passes the throttle.
     */
    private long imageProcessedTimestampLast = 0;
    private Handler bgHandler;
    private boolean isProd;
    private int videoRecordingLength;
    /**
     * Runs stopRecord on the main looper after videoRecordingLength seconds; stopVideo and
     * cancelVideo remove it so the automatic stop and upload never fire.
     */
    private Handler postHandler = new Handler(Looper.getMainLooper());
    private Runnable postRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecord();
        }
    };
    /**
     * Null means raw frames are not kept; startFrameVideo creates the list and uploadFrameVideo
     * hands it off and sets it back to null.
     */
    private ArrayList<InputStream> frameShots = null;
    private ArrayList<Analytics> analytics = new ArrayList<Analytics>();
    /**
     * Latest flags from conditionsChanged; if none have arrived, ImageCapture creates an all-false
     * set on first use.
     */
    private ConditionsPairs conditions;
    private int sensorOrientationDegrees = 0;
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ThemedReactContext context;
    private int faceOutOfFrame = 0;
    private int faceInFrame = 0;
    /**
     * Starts at -1 so the first analysed frame becomes 0 and passes the every-eighth check, making
     * it a reported frame.
     */
    private int iteration = -1;
    /**
     * The image views are looked up before setupPreview because updatePreviewSize sets their
     * layout params; the surface listener is attached first so the camera opens only once the
     * TextureView has a surface.
     */
    FaceCamera(ThemedReactContext context, Handler bgHandler, Pair<String, CamcorderProfile> cameraPair, FaceCameraView faceCameraView, View faceCameraLayout) {
        this.textureView = faceCameraLayout.findViewById(R.id.texture_view);
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.bgHandler = bgHandler;
        this.context = context;
        this.cameraPair = cameraPair;
        this.faceCameraView = faceCameraView;
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        this.faceCameraUploader = new FaceCameraUploader(context, faceCameraView, new MotionDetection(context));

        this.imageView1 = faceCameraLayout.findViewById(R.id.imageView1);
        this.imageView2 = faceCameraLayout.findViewById(R.id.imageView2);
        this.imageView3 = faceCameraLayout.findViewById(R.id.imageView3);
        this.imageView4 = faceCameraLayout.findViewById(R.id.imageView4);

        setupPreview();
    }

    /**
     * Computes totalRotation, picks the preview and JPEG sizes, creates the ImageReader and emits
     * the ready event; a CameraAccessException emits VIDEO_ERROR instead and leaves the reader
     * unset.
     */
    private void setupPreview() {

        // Choose preview and image sizes for the selected camera
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraPair.first);
            StreamConfigurationMap streamConfigurationMap = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            int displayRotation = context.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
            int sensorDegrees = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            this.sensorOrientationDegrees = sensorDegrees;

            // Worked case: if the mapped display value is 0 and the sensor reports 270, the result
            // is (0 + 270 + 270) % 360 = 180.
            totalRotation = (CVUtils.ORIENTATIONS.get(displayRotation) + sensorDegrees + 270) % 360;
            boolean swappedDimensions = false;
            // Dimensions are swapped when the sensor axis is perpendicular to the display, e.g. a
            // portrait display (ROTATION_0) with a sensor mounted at 90 or 270.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorDegrees == 90 || sensorDegrees == 270) {
                        swappedDimensions = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorDegrees == 0 || sensorDegrees == 180) {
                        swappedDimensions = true;
                    }
                    break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + displayRotation);
            }

            Display display = context.getCurrentActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            int rotatedPreviewWidth = displaySize.x;
            int rotatedPreviewHeight = displaySize.y;
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;

            // Example: a 1080x2340 portrait display with a 270 sensor becomes 2340x1080, and the
            // maxima are then clamped to 1920x1080.
            if (swappedDimensions) {
                rotatedPreviewWidth = displaySize.y;
                rotatedPreviewHeight = displaySize.x;
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }

            if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            }
            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;
            }

            Size[] availableImageSizes = streamConfigurationMap.getOutputSizes(ImageFormat.JPEG);
            // The largest JPEG size by area is passed to chooseOptimaPreviewSize as a reference,
            // together with the SurfaceTexture candidates and the bounds computed above.
            Size largestJpegImageSize = Collections.max(Arrays.asList(availableImageSizes), new CompareSizesByArea());

            this.previewSize = FaceUtils.chooseOptimaPreviewSize(
                    streamConfigurationMap.getOutputSizes(SurfaceTexture.class),
                    rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largestJpegImageSize);

            // Must follow the previewSize assignment, since updatePreviewSize divides by its
            // dimensions.
            updatePreviewSize();

            this.imageSize = CVUtils.getOptimalImageCheckingSize(availableImageSizes);
            // With maxImages 1, only one image can be held at a time, so every acquired image must
            // be closed before the next can be acquired; the listener closes throttled frames and
            // ImageCapture closes analysed ones.
            this.imageReader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 1);
            this.imageReader.setOnImageAvailableListener(this.onImageAvailableListener, this.bgHandler);

            FaceCameraViewHelper.emitCameraReadyEvent(this.faceCameraView);
        } catch (CameraAccessException e) {
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
        }
    }

    /**
     * On API 23 and later the device is opened only when CAMERA is already granted; otherwise the
     * permission is requested with code 0 and the method returns without opening anything.
     */
    private void connectCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    this.cameraManager.openCamera(cameraPair.first, cameraDeviceStateCallback, bgHandler);
                } else {
                    if (context.getCurrentActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(context, "We need your permission to use your camera", Toast.LENGTH_SHORT).show();
                    }
                    context.getCurrentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            } else {
                cameraManager.openCamera(cameraPair.first, cameraDeviceStateCallback, bgHandler);
            }
        } catch (CameraAccessException e) {
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
        }
    }

    /**
     * Scales the TextureView so it covers the display with no letterboxing, centring it with
     * negative margins so the overflow is cropped evenly on both sides.
     */
    private void updatePreviewSize() {
        Display display = context.getCurrentActivity().getWindowManager().getDefaultDisplay();
        Point displaySize = new Point();
        display.getSize(displaySize);

        int displayWidth = displaySize.x;
        int displayHeight = displaySize.y;

        // Height over width of the sensor-oriented preview, compared against the display's width
        // over height. Example: preview 1920x1080 gives 0.5625; a 1080x2340 display gives 0.4615,
        // so the else branch makes the height 2340, the width 1316, and the left margin -118.
        float aspectRatio = (float) previewSize.getHeight() / previewSize.getWidth();

        int newWidth, newHeight;
        int horizontalPadding = 0;
        int verticalPadding = 0;

        // A relatively wider display fills the width and crops the overflowing height at top and
        // bottom; otherwise the height is filled and the width is cropped.
        if ((float) displayWidth / displayHeight > aspectRatio) {
            newWidth = displayWidth;
            newHeight = (int) (newWidth / aspectRatio);
            verticalPadding = newHeight - displayHeight;
        } else {
            newHeight = displayHeight;
            newWidth = (int) (newHeight * aspectRatio);
            horizontalPadding = newWidth - displayWidth;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        params.width = newWidth;
        params.height = newHeight;
        params.leftMargin = -(horizontalPadding / 2);
        params.topMargin = -(verticalPadding / 2);

        // The four overlay image views get the same params object so they stay aligned with the
        // preview.
        textureView.setLayoutParams(params);
        imageView1.setLayoutParams(params);
        imageView2.setLayoutParams(params);
        imageView3.setLayoutParams(params);
        imageView4.setLayoutParams(params);

    }

    private ImageReader imageReader;

    /**
     * Fades the view in over duration ms after offset, then fades it out over the same time; on
     * end it restarts with offset 0, so it loops until the animation is replaced. Example: offset
     * 200, not triangle: fade in runs from 200 to 700 ms and fade out from 700 to 1200 ms.
     */
    private void animate(ImageView imageView, int offset, boolean triangle) {

        int duration = triangle ? 700 : 500;

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeIn.setDuration(duration);
        fadeIn.setStartOffset(offset);

        AnimationSet animation = new AnimationSet(false);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(duration + offset);
        fadeOut.setDuration(duration);
        animation.addAnimation(fadeIn);
        animation.addAnimation(fadeOut);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animate(imageView, 0, triangle);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.setAnimation(animation);
    }

    /**
     * Only onSurfaceTextureAvailable acts: startPreview and startRecord both need
     * textureView.getSurfaceTexture(), so opening the camera waits for the surface.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            connectCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * onOpened stores the device and then starts either a preview or a timed recording, depending
     * on isPreview; VIDEO_INITIALIZED is emitted after either path has begun.
     */
    private CameraDevice.StateCallback cameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;

            if (isPreview()) {
                startPreview();
            } else {
                startRecordingTimer();
            }

            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_INITIALIZED", null);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Closes the device passed in, which onOpened may not have stored yet.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", "Camera error " + error);
        }
    };

    /**
     * Builds a preview request that targets both the screen surface and the ImageReader, so every
     * repeating frame also reaches onImageAvailableListener. AWB and gains are read from the
     * template's defaults, not from a capture result.
     */
    private void startPreview() {
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);

        try {
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(imageReader.getSurface());
            AWBMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
            rggbChannelVector = captureRequestBuilder.get(CaptureRequest.COLOR_CORRECTION_GAINS);

            // With a null handler the session callbacks go to the calling thread's looper, here
            // the bgHandler thread, because onOpened runs there.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigured: startPreview");
                    previewCaptureSession = session;

                    try {
                        // cameraCaptureCallback updates exposureTime and iso on every repeating
                        // frame.
                        previewCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureCallback, bgHandler);

                    } catch (Exception e) {
                        e.printStackTrace();
                        FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigureFailed: startPreview");
                }
            }, null);
        } catch (CameraAccessException e) {
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
        }
    }

    /**
     * Returns early if already recording. The recorder is prepared first because its surface must
     * exist before the session is created. The repeating request targets only the preview and
     * record surfaces; the ImageReader is included in the session but is fed only by
     * startStillCaptureRequest snapshots.
     */
    private void startRecord() {
        if (isRecording) return;
        try {

            faceCameraUploader.getMotionDetection().onMotionCaptureStart();

            setupMediaRecorder();

            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            Surface recordSurface = mediaRecorder.getSurface();
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(recordSurface);
            AWBMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
            rggbChannelVector = captureRequestBuilder.get(CaptureRequest.COLOR_CORRECTION_GAINS);

            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recordSurface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    recordCaptureSession = session;

                    try {
                        recordCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureCallback, null);

                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }

                    startStillCaptureRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigureFailed: startRecord");
                }
            }, null);

            // Runs as soon as createCaptureSession returns, before onConfigured; isRecording is
            // set here, and the first snapshot tick 125 ms later checks it.
            mediaRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
        }
    }

    /**
     * All video settings come from the CamcorderProfile in cameraPair; the output path is obtained
     * from the uploader for readingUUID, and totalRotation is written as an orientation hint for
     * players.
     */
    private void setupMediaRecorder() throws IOException {
        CamcorderProfile cameraProfile = cameraPair.second;

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        String outputFilePath = this.faceCameraUploader.setVideoFile(readingUUID);

        mediaRecorder.setOutputFile(outputFilePath);
        mediaRecorder.setOutputFormat(cameraProfile.fileFormat);
        mediaRecorder.setVideoFrameRate(cameraProfile.videoFrameRate);
        mediaRecorder.setVideoEncodingBitRate(cameraProfile.videoBitRate);
        mediaRecorder.setVideoSize(cameraProfile.videoFrameWidth, cameraProfile.videoFrameHeight);
        mediaRecorder.setVideoEncoder(cameraProfile.videoCodec);
        mediaRecorder.setOrientationHint(totalRotation);
        mediaRecorder.prepare();
    }

    /**
     * Every 125 ms on the main looper, while isRecording holds, issues one VIDEO_SNAPSHOT capture
     * aimed only at the ImageReader and reschedules itself; stop() clears isRecording, so the
     * chain ends at the next tick. The capture has no callback, so snapshots do not update
     * exposureTime or iso.
     */
    private void startStillCaptureRequest() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isRecording) {
                        captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
                        captureRequestBuilder.removeTarget(imageReader.getSurface());
                        captureRequestBuilder.addTarget(imageReader.getSurface());
                        AWBMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                        rggbChannelVector = captureRequestBuilder.get(CaptureRequest.COLOR_CORRECTION_GAINS);
                        recordCaptureSession.capture(captureRequestBuilder.build(), null, null);
                        startStillCaptureRequest();
                    }
                } catch (Exception e) {
                    FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
                }
            }
        }, CALCULATION_TIME_BETWEEN_FRAMES_MS);
    }

    /**
     * Invoked by postRunnable when the timer expires: tears down, uploads analytics and face
     * counters, then emits VIDEO_RECORDED with the file path; any exception emits VIDEO_ERROR
     * instead.
     */
    void stopRecord() {
        try {
            stop();

            this.faceCameraUploader.upload(isProd, analytics, readingUUID, faceOutOfFrame, faceInFrame);
            String videoAbsoluteFilePath = this.faceCameraUploader.getVideoFileAbsolutePath();
            FaceCameraViewHelper.emitVideoRecordedEvent(faceCameraView, "VIDEO_RECORDED", videoAbsoluteFilePath);

        } catch (Exception e) {
            FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_ERROR", e.getMessage());
        }
    }

    /**
     * isRecording is cleared first so the snapshot chain stops, the recorder is finalised before
     * the sessions close, and the reader and device close last. Only mediaRecorder is set back to
     * null.
     */
    void stop() {
        faceCameraUploader.getMotionDetection().onMotionCaptureEnd();
        isRecording = false;

        if (mediaRecorder != null) {
            // Catching RuntimeException lets release, the session closes and the device close
            // still run when the recorder was never started or has no frame written yet.
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        if (previewCaptureSession != null) {
            previewCaptureSession.close();
        }

        if (recordCaptureSession != null) {
            recordCaptureSession.close();
        }

        if (imageReader != null) {
            imageReader.close();
        }

        if (cameraDevice != null) {
            cameraDevice.close();
        }
    }

    /**
     * Attached only to repeating requests, so the values come from preview or record frames.
     */
    private CameraCaptureSession.CaptureCallback cameraCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            FaceCamera.this.exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            FaceCamera.this.iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Throttles analysis: a frame within 125 ms of the last accepted one is acquired and dropped.
     * Otherwise an ImageCapture is posted, which acquires the image itself. Example: last 1000 ms,
     * frame at 1100 is dropped (1100 < 1125); frame at 1130 is posted and becomes the new last.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(final ImageReader reader) {
            long timestampCurrent = System.currentTimeMillis();

            if (timestampCurrent < (imageProcessedTimestampLast + CALCULATION_TIME_BETWEEN_FRAMES_MS)) {
                close(reader.acquireLatestImage());
                return;
            }

            bgHandler.post(new ImageCapture());

            imageProcessedTimestampLast = timestampCurrent;
        }

        // acquireLatestImage returns null when no image is pending, hence the guard.
        private void close(Image image) {
            if (image == null) {
                return;
            }
            image.close();
        }
    };

    /**
     * Recording needs both a reading id and a nonzero length; with the id set but length 0 this
     * still returns true.
     */
    private boolean isPreview() {
        return readingUUID == null || videoRecordingLength == 0;
    }

    /**
     * Example: a length of 30 schedules stopRecord after 30000 ms.
     */
    private void startRecordingTimer() {
        if (isPreview()) return;
        startRecord();
        postHandler.postDelayed(postRunnable, videoRecordingLength * 1000);
    }

    /**
     * A new instance is posted for each accepted frame, so facePoints and nosePoints start null
     * and describe only that frame's detection.
     */
    private class ImageCapture implements Runnable {
        private List<PointF> facePoints;
        private List<PointF> nosePoints;

        @Override
        public void run() {
            // May be null if no image is pending by the time this runs on bgHandler.
            final Image image = imageReader.acquireLatestImage();

            if (image == null) {
                return;
            }

            // Counted per acquired image, before detection, so the every-eighth check below uses
            // this frame's number.
            iteration++;

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The JPEG is in plane 0; it is decoded and passed to CameraUtils.getRotatedFlipped
            // with totalRotation so the detector sees the frame in display orientation.
            Bitmap bitmap = CameraUtils.getRotatedFlipped(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null), totalRotation, true, false);

            if (frameShots != null) {
                // Stores the raw, unrotated JPEG bytes while frame collection is active.
                frameShots.add(new ByteArrayInputStream(bytes));
            }

            if (conditions == null) {
                conditions = new ConditionsPairs(false, false, false, false);
            }

            FaceUtils.detectFaceFeatures(bitmap, 0, faces -> {

                // Only the first detected face's FACE and NOSE_BRIDGE contours are used; with no
                // faces both lists stay null.
                if (Collection$_EL.stream(faces).count() > 0) {
                    facePoints = faces.get(0).getContour(FaceContour.FACE).getPoints();
                    nosePoints = faces.get(0).getContour(FaceContour.NOSE_BRIDGE).getPoints();
                }

                // Only every eighth analysed frame is reported
                if (iteration % 8 != 0) {
                    image.close();
                    return;
                }

                FaceBoundaries faceBoundaries;
                double greenAverage;

                // Without a face, the frame counts as out of frame, brightness is measured over a
                // fixed FaceBoundaries(100f, 100f, 100f, 100f) region, zero bounds are reported,
                // and two zero nose points are added so nosePoints.get(1) below works.
                if (facePoints == null || nosePoints == null) {
                    FaceCamera.this.faceOutOfFrame++;
                    greenAverage = FaceUtils.greenAverage(bitmap, new FaceBoundaries(100f, 100f, 100f, 100f), imageSize);
                    faceBoundaries = new FaceBoundaries(0f, 0f, 0f, 0f);
                    nosePoints = new ArrayList<>();
                    nosePoints.add(new PointF(0, 0));
                    nosePoints.add(new PointF(0, 0));
                } else {
                    faceBoundaries = FaceUtils.faceLimits(facePoints, bitmap);
                    greenAverage = FaceUtils.greenAverage(bitmap, faceBoundaries, imageSize);
                    // Out of frame only when the box lies wholly outside the bitmap, e.g. left
                    // 1300 on a 1280-wide bitmap; a partly visible box counts as in frame.
                    if ((faceBoundaries.left > bitmap.getWidth()) || (faceBoundaries.bottom > bitmap.getHeight()) || (faceBoundaries.right < 0) || (faceBoundaries.top < 0)) {
                        FaceCamera.this.faceOutOfFrame++;
                    } else {
                        FaceCamera.this.faceInFrame++;
                    }
                }

                // Bounds and the x of the second nose-bridge point are cast to int, truncating
                // toward zero.
                FaceCameraViewHelper.emitFaceLimitsEvent(faceCameraView, (int) faceBoundaries.left, (int) faceBoundaries.right, (int) faceBoundaries.top, (int) faceBoundaries.bottom, (int)nosePoints.get(1).x);
                FaceCameraViewHelper.emitFaceBrightnessEvent(faceCameraView, (int) greenAverage);

                // Seconds since the epoch.
                Long timestamp = System.currentTimeMillis() / 1000;

                // Each record pairs the conditions current at this moment with this frame's
                // brightness and bounds.
                FaceCamera.this.analytics.add(new Analytics(conditions, greenAverage, faceBoundaries, timestamp));
            });
            image.close();
        }
    }

    /**
     * Hands the collected frames and analytics to the uploader, then stops collection by setting
     * frameShots to null and starts a new analytics list; the face counters are kept.
     */
    public void uploadFrameVideo() {
        this.faceCameraUploader.uploadFrameVideo(frameShots, analytics, isProd, faceOutOfFrame, faceInFrame);
        frameShots = null;
        analytics = new ArrayList<>();
    }

    public void setProd(boolean prod) {
        this.isProd = prod;
    }

    public void setReadingUUID(String readingUUID) {
        this.readingUUID = readingUUID;
    }

    public void setVideoRecordingLength(int videoRecordingLength) {
        this.videoRecordingLength = videoRecordingLength;
    }

    /**
     * Cancels the pending automatic stop and tears down without uploading or emitting
     * VIDEO_RECORDED, unlike stopRecord.
     */
    public void stopVideo() {
        this.postHandler.removeCallbacks(this.postRunnable);
        this.stop();
    }

    /**
     * Does the same as stopVideo: removes the timer and calls stop() with no upload.
     */
    public void cancelVideo() {
        this.postHandler.removeCallbacks(this.postRunnable);
        this.stop();
    }

    public void startFrameVideo() {
        this.frameShots = new ArrayList<>();
    }

    /**
     * Expects four booleans: faceInFrame, faceDistance, lighting and movement. A missing key or
     * malformed JSON throws JSONException, which leaves the previous conditions in place.
     */
    public void conditionsChanged(String conditionsString) {
        try {
            JSONObject conditionsObj = new JSONObject(conditionsString);
            conditions = new ConditionsPairs(conditionsObj.getBoolean("faceInFrame"),
                    conditionsObj.getBoolean("faceDistance"),
                    conditionsObj.getBoolean("lighting"),
                    conditionsObj.getBoolean("movement")
            );
        } catch (JSONException ignored) {
        }
    }

    /**
     * Null until the first repeating capture completes.
     */
    public Long getExposureTime() {
        return exposureTime;
    }

    public Integer getISO() {
        return iso;
    }

    /**
     * Reflects the last template built, which while recording is the VIDEO_SNAPSHOT one.
     */
    public Integer getAWBMode() {
        return AWBMode;
    }

    public RggbChannelVector getRggbChannelVector() {
        return rggbChannelVector;
    }

    /**
     * The three video getters return null when cameraPair carries no profile.
     */
    public Integer getVideoFrameRate() {
        CamcorderProfile cameraProfile = cameraPair.second;
        if (cameraProfile == null) {
            return null;
        }
        return cameraProfile.videoFrameRate;
    }

    public Integer getVideoFrameWidth() {
        CamcorderProfile cameraProfile = cameraPair.second;
        if (cameraProfile == null) {
            return null;
        }
        return cameraProfile.videoFrameWidth;
    }

    public Integer getVideoFrameHeight() {
        CamcorderProfile cameraProfile = cameraPair.second;
        if (cameraProfile == null) {
            return null;
        }
        return cameraProfile.videoFrameHeight;
    }
}
