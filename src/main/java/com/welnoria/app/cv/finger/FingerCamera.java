/*
 * Drives one camera2 camera for a reading. Once the TextureView surface exists, it picks sizes,
 * opens the device and then either runs a preview or records a fixed-length video. In preview, a
 * repeating request feeds both the screen and a one-slot JPEG ImageReader. About once a second a
 * frame is decoded and passed to brightness and lens-coverage checks, logged to the analytics list
 * and used to adjust ISO and exposure by hand. Each capture result writes the sensor's current ISO
 * and exposure back into shared fields, which the adjusters and the recording requests read.
 * Recording swaps in a record template, takes one still per second for the same checks, and stop()
 * tears everything down before the uploader sends the results.
 */
package com.welnoria.app.cv.finger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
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
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welnoria.app.cv.finger.utils.Analytics;
import com.welnoria.app.cv.finger.utils.FingerCameraUploader;
import com.welnoria.app.cv.finger.utils.FingerCameraViewHelper;
import com.welnoria.app.cv.finger.utils.FingerRulesUtils;
import com.welnoria.app.cv.finger.utils.LensPairs;
import com.welnoria.app.cv.utils.CVUtils;
import com.welnoria.app.cv.utils.CompareSizesByArea;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FingerCamera {

    private static final String TAG = "FingerCamera";
    /**
     * Minimum gap between analysed frames; the same 1000 ms also spaces the still captures taken
     * while recording.
     */
    private final static long CALCULATION_TIME_BETWEEN_FRAMES_MS = 1000;
    /**
     * Wall-clock time of the last frame handed to ImageCapture; starting at zero means the first
     * delivered frame is always analysed.
     */
    private long imageProcessedTimestampLast = 0;
    private int imageCaptureCount = 0;
    private double accumulativeRed = 0;
    /**
     * Caps on the preview size bounds in setupCamera, applied after any width/height swap.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private CameraDevice cameraDevice;
    private CameraCaptureSession previewCaptureSession;
    private CameraCaptureSession recordCaptureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private ImageReader imageReader;
    private Size imageSize;
    private Size previewSize;
    private int totalRotation;
    private MediaRecorder mediaRecorder;
    private FingerCameraUploader fingerCameraUploader;
    private Range<Integer> isoRange;
    private Range<Long> exposureTimeRange;
    private Integer iso;
    private Long exposureTime;
    private Integer AWBMode;
    private RggbChannelVector rggbChannelVector;
    /**
     * Null unless startFrameVideo has run; while non-null, each analysed JPEG is kept here for
     * uploadFrameVideo.
     */
    private ArrayList<InputStream> frameShots = null;
    /**
     * One entry per analysed frame; uploaded by stopRecord or uploadFrameVideo, and replaced with
     * a fresh list only by the latter.
     */
    private ArrayList<Analytics> analytics = new ArrayList<>();
    /**
     * True after changeBrightness switched auto exposure on; the next frame back inside the
     * brightness band then calls setAutoOff to freeze the values AE reached.
     */
    private boolean disableAEMode = false;

    private CameraManager cameraManager;
    private Handler bgHandler;
    /**
     * Main-thread handler used only for the recording timer, so stopVideo can cancel it with
     * removeCallbacksAndMessages.
     */
    private Handler postHandler = new Handler(Looper.getMainLooper());
    private TextureView textureView;
    private ThemedReactContext context;
    private Pair<String, CamcorderProfile> cameraPair;
    private boolean cameraFlashDisabled;
    private boolean isProd;
    private boolean isRecording;
    private FingerCameraView fingerCameraView;
    private String readingUUID;
    private int videoRecordingLength;
    /**
     * Upper bound for exposure time in nanoseconds (33,333,333 ns, about 33 ms); capture results
     * are clamped to it and increaseExposure scales toward it.
     */
    private long maximumExposure = 33333333;
    /**
     * Cooldown deadline for changeBrightness; setMaxIso and increaseExposure push it 2000 ms into
     * the future so the sensor can settle before the next step.
     */
    private long latestConfigChangedTime = System.currentTimeMillis();
    private boolean conditionBrightnessForce;
    private boolean conditionLensCoveredForce;
    private boolean conditionGentlePressureForce;

    /**
     * Stores the collaborators and registers the surface listener; nothing touches the camera
     * until the TextureView reports its surface as available.
     */
    FingerCamera(final TextureView textureView, final ThemedReactContext context, final Handler bgHandler, final Pair<String, CamcorderProfile> cameraPair, final FingerCameraView fingerCameraView) {
        this.textureView = textureView;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.bgHandler = bgHandler;
        this.context = context;
        this.cameraPair = cameraPair;
        this.fingerCameraView = fingerCameraView;
        this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        this.fingerCameraUploader = new FingerCameraUploader(context, fingerCameraView);
    }

    /**
     * Camera setup is driven entirely by surface availability; size changes and frame updates are
     * ignored.
     */
    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // setupCamera must run first because the onOpened path reads previewSize and
            // imageReader, which setupCamera creates.
            setupCamera(width, height);
            connectCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private CameraDevice.StateCallback cameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // With no reading id or a zero length the preview starts; otherwise recording begins
            // at once under a timer.
            if (isPreview()) {
                startPreview();
            } else {
                startRecordingTimer();
            }
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_INITIALIZED", null);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            // Closes the device passed in, which onOpened may not have stored yet.
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // Errors close the device passed in and report the camera2 error code to the view.
            cameraDevice.close();
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", "Camera error " + error);
        }
    };

    /**
     * Adjusts exposure from one analysed frame. When too dark with the torch off, it raises ISO
     * first, then exposure time, then ISO past the sensor range. When too bright, or whenever the
     * torch is on, it hands control back to auto exposure.
     */
    private void changeBrightness(boolean overExposed, double multiplier) {

        // Long.compare returns -1 only when the deadline lies in the past, so any call within the
        // 2000 ms cooldown returns without changing anything.
        if (Long.compare(this.latestConfigChangedTime, System.currentTimeMillis()) != -1) {
            return;
        }

        // Needs at least one capture result (iso) and the preview session, and does nothing while
        // recording, since the recording uses its own requests and session.
        if (this.iso == null || this.isRecording || this.previewCaptureSession == null) {
            return;
        }

        if (!overExposed && cameraFlashDisabled) {
            // First step: jump straight to the top of the sensor's ISO range and return, leaving
            // exposure untouched until the next eligible frame.
            if (this.iso < this.isoRange.getUpper()) {
                setMaxIso(false);
                return;
            }

            // Reached only with ISO already at the range top. For example, an exposure of
            // 16,666,666 ns gives a ratio of 0.5, so exposure is raised.
            double exposureRatio = (double) this.exposureTime / this.maximumExposure;
            if (exposureRatio < 0.9) {
                increaseExposure(multiplier);
            }
            // After the exposure step, ISO is pushed another 2000 above its last reported value,
            // beyond the reported range, until it reaches 25000. Both calls build from the same
            // builder, so this request carries the new exposure too.
            if (this.iso < 25000) {
                setMaxIso(true);
                return;
            }
        } else {
            // Over-exposed or torch on: auto exposure takes over with no cooldown set, and
            // disableAEMode marks that it should be frozen again once brightness is back in band.
            this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
            this.disableAEMode = true;
            try {
                this.previewCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), cameraCaptureCallback, this.bgHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With turnLight false, ISO goes to the range top; with true, it becomes the last reported ISO
     * plus 2000, e.g. 24000 becomes 26000. Either way AE is switched off so the manual value
     * holds, and the 2000 ms cooldown starts.
     */
    private void setMaxIso(boolean turnLight) {
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        if (!turnLight) {
            this.captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.isoRange.getUpper());
        } else {
            this.captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.iso + 2000);
        }
        this.latestConfigChangedTime = System.currentTimeMillis() + 2000;

        try {
            this.previewCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), this.cameraCaptureCallback, this.bgHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves exposure a fraction of the way toward maximumExposure. With exposure at 0.5 of the max
     * and multiplier 0.2, the new value is (0.5 + 0.5 × 0.2) × 33,333,333 ≈ 19,999,999 ns. A
     * multiplier of 0 leaves it unchanged and 1 sets it to the max.
     */
    private void increaseExposure(double multiplier) {
        double currentExposure = (this.exposureTime.doubleValue() / this.maximumExposure);
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        this.captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, (long) ((currentExposure + (1 - currentExposure) * multiplier) * this.maximumExposure));
        this.latestConfigChangedTime = System.currentTimeMillis() + 2000;
        try {
            this.previewCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), this.cameraCaptureCallback, this.bgHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Freezes whatever auto exposure settled on by writing the latest reported ISO and exposure
     * back as manual values with AE off.
     */
    private void setAutoOff() {
        this.captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        this.disableAEMode = false;
        this.captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.iso);
        this.captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposureTime);
        if (!isRecording) {
            try {
                // This request registers no capture callback, so iso and exposureTime stop
                // updating until a later request registers cameraCaptureCallback again.
                this.previewCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, this.bgHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every result from requests that pass this callback updates the shared iso and exposureTime
     * fields and reports them to the view; changeBrightness and setAutoOff depend on these being
     * current.
     */
    private CameraCaptureSession.CaptureCallback cameraCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session,
                                       @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            Long currentExposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            // Clamped so the exposure ratios in changeBrightness and increaseExposure stay at or
            // below 1.
            if (currentExposureTime > FingerCamera.this.maximumExposure) {
                currentExposureTime = FingerCamera.this.maximumExposure;
            }
            FingerCamera.this.exposureTime = currentExposureTime;
            FingerCamera.this.iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
            FingerCameraViewHelper.emitResolutionChangedEvent(fingerCameraView, FingerCamera.this.iso, FingerCamera.this.exposureTime);
            super.onCaptureCompleted(session, request, result);
        }
    };

    /**
     * Runs on bgHandler for each frame the reader delivers and throttles analysis to one frame per
     * CALCULATION_TIME_BETWEEN_FRAMES_MS.
     */
    private final ImageReader.OnImageAvailableListener onImageAvailableListener = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {

            long imageProcessedTimestampNow = System.currentTimeMillis();
            if (imageProcessedTimestampNow < imageProcessedTimestampLast + CALCULATION_TIME_BETWEEN_FRAMES_MS) {
                // Skipped frames are still acquired and closed: the reader holds a single image,
                // so an unclosed one would block delivery of the next.
                Image image = reader.acquireNextImage();
                if (image == null) {
                    return;
                }
                image.close();
                return;
            }

            // Analysis is queued on the same background handler, and the timestamp is updated only
            // for frames that are analysed.
            bgHandler.post(new ImageCapture());
            imageProcessedTimestampLast = imageProcessedTimestampNow;
        }
    };

    /**
     * Decodes one JPEG frame, runs the checks, records analytics, adjusts exposure and reports the
     * resulting flags to the view.
     */
    private class ImageCapture implements Runnable {

        @Override
        public void run() {
            imageCaptureCount++;
            // Reads from the field rather than from the listener's reader argument, and returns
            // quietly if no image is available.
            Image image = imageReader.acquireNextImage();
            if (image == null) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            // For JPEG, the whole compressed file is in the first plane, so its bytes decode
            // directly with BitmapFactory.
            ByteBuffer buffer = planes[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, null);
            if (frameShots != null) {
                // The raw JPEG bytes are kept, not the bitmap, and only while a frame video is
                // being collected.
                frameShots.add(new ByteArrayInputStream(bytes));
            }

            Pair<Boolean, List<LensPairs>> lensCovered = FingerRulesUtils.lensCoveredDetection(bitmap);
            Pair<Boolean, List<Double>> brightness = FingerRulesUtils.fingerBrightness(bitmap);
            analytics.add(new Analytics(brightness, lensCovered));
            boolean brightnessFlag = brightness.first;
            boolean lensCoveredFlag = lensCovered.first;
            double multiplier = 1;

            // An adjustment is triggered when the first brightness value falls outside 70 to 215,
            // or when the second is below 100. If index 0 is below 50, it sets the scale, e.g. 40
            // gives multiplier 0.8 and a step of 0.2. Otherwise index 1 is used, e.g. 90 gives 0.9
            // and a step of 0.1. A first value over 215 counts as over-exposed.
            if (brightness.second.get(0) < 70 || brightness.second.get(1) < 100 || brightness.second.get(0) > 215) {
                multiplier = brightness.second.get(0) < 50 ? brightness.second.get(0) / 50 : brightness.second.get(1) / 100;
                changeBrightness(brightness.second.get(0) > 215, 1 - multiplier);
            } else if (disableAEMode) {
                setAutoOff();
            }


            // The force props override the detected flags before they are sent, without changing
            // the analytics entry already recorded.
            if (conditionBrightnessForce) {
                brightnessFlag = true;
            }
            if (conditionLensCoveredForce) {
                lensCoveredFlag = true;
            }
            FingerCameraViewHelper.emitFingerCheckEvent(fingerCameraView, brightnessFlag, lensCoveredFlag, true);

            // Closing frees the reader's only slot so the next frame can arrive.
            image.close();
        }

    }

    /**
     * Reads the sensor ranges and orientation, works out the rotation for the recorder, picks the
     * preview and analysis sizes, and creates the JPEG reader that receives analysed frames.
     */
    private void setupCamera(int width, int height) {
        try {
            CameraCharacteristics characteristics = this.cameraManager.getCameraCharacteristics(cameraPair.first);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            int deviceOrientation = this.context.getCurrentActivity().getWindowManager().getDefaultDisplay().getRotation();
            int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            this.isoRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            this.exposureTimeRange = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            // Orientation hint for MediaRecorder; e.g. sensor 90 with a mapped display value of 0
            // gives (0 + 90 + 270) % 360 = 0.
            this.totalRotation = (CVUtils.ORIENTATIONS.get(deviceOrientation) + sensorOrientation + 270) % 360;
            // Swap dimensions when the sensor is rotated relative to the display
            boolean swapRotation = false;
            switch (deviceOrientation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    if (sensorOrientation == 90 || sensorOrientation == 270) {
                        swapRotation = true;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    if (sensorOrientation == 0 || sensorOrientation == 180) {
                        swapRotation = true;
                    }
                    break;
                default:
                    Log.e(TAG, "Display rotation is invalid: " + deviceOrientation);
            }
            // For example, a 1080×1920 portrait view with a 90° sensor is compared against sensor
            // sizes as 1920×1080.
            int rotatedWidth = width;
            int rotatedHeight = height;
            if (swapRotation) {
                rotatedWidth = height;
                rotatedHeight = width;
            }

            Point displaySize = new Point();
            this.context.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
            int maxPreviewWidth = displaySize.x;
            int maxPreviewHeight = displaySize.y;
            if (swapRotation) {
                maxPreviewWidth = displaySize.y;
                maxPreviewHeight = displaySize.x;
            }
            // The display-derived bound is swapped the same way, then clipped to 1920×1080.
            if (maxPreviewWidth > MAX_PREVIEW_WIDTH)
                maxPreviewWidth = MAX_PREVIEW_WIDTH;
            if (maxPreviewHeight > MAX_PREVIEW_HEIGHT)
                maxPreviewHeight = MAX_PREVIEW_HEIGHT;

            Size[] outputSizes = map.getOutputSizes(ImageFormat.JPEG);
            // The largest JPEG size is passed to chooseOptimaPreviewSize; the analysis size comes
            // separately from getOptimalImageCheckingSize over the same JPEG list.
            Size largestJPEG = Collections.max(Arrays.asList(outputSizes), new CompareSizesByArea());
            this.previewSize = CVUtils.chooseOptimaPreviewSize(map.getOutputSizes(SurfaceTexture.class), rotatedWidth, rotatedHeight, maxPreviewWidth, maxPreviewHeight, largestJPEG);
            this.imageSize = CVUtils.getOptimalImageCheckingSize(outputSizes);
            // A maxImages of 1 means only one frame can be held at a time, which is why every
            // acquired image must be closed.
            this.imageReader = ImageReader.newInstance(this.imageSize.getWidth(), this.imageSize.getHeight(), ImageFormat.JPEG, 1);
            this.imageReader.setOnImageAvailableListener(this.onImageAvailableListener, this.bgHandler);
            FingerCameraViewHelper.emitCameraReadyEvent(fingerCameraView);

        } catch (CameraAccessException e) {
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
        }
    }

    /**
     * Opens the camera on bgHandler if the permission is held; otherwise it asks for the
     * permission with request code 0, and the camera is not opened in this call.
     */
    private void connectCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    this.cameraManager.openCamera(cameraPair.first, this.cameraDeviceStateCallback, this.bgHandler);
                } else {
                    if (this.context.getCurrentActivity().shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        Toast.makeText(this.context, "We need your permission to use your camera", Toast.LENGTH_SHORT).show();
                    }
                    this.context.getCurrentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
                }
            } else {
                this.cameraManager.openCamera(cameraPair.first, this.cameraDeviceStateCallback, this.bgHandler);
            }
        } catch (CameraAccessException e) {
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
        }
    }

    /**
     * Builds the preview request targeting both the screen surface and the reader, then starts it
     * as a repeating request once the session is configured. Until then previewCaptureSession
     * stays null and changeBrightness does nothing.
     */
    private void startPreview() {
        SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
        // The buffer size must match previewSize before the texture is wrapped in a Surface.
        surfaceTexture.setDefaultBufferSize(this.previewSize.getWidth(), this.previewSize.getHeight());
        Surface previewSurface = new Surface(surfaceTexture);
        try {
            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.captureRequestBuilder.addTarget(previewSurface);
            this.captureRequestBuilder.addTarget(this.imageReader.getSurface());
            // Defaults turn off AE and AF and set the torch; in preview mode no ISO or exposure is
            // written here.
            this.captureRequestBuilderSetDefaults(this.captureRequestBuilder);

            // A null handler delivers these callbacks on the calling thread's looper, here the
            // bgHandler thread that ran onOpened.
            this.cameraDevice.createCaptureSession(Arrays.asList(previewSurface, this.imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigured: startPreview");
                    FingerCamera.this.previewCaptureSession = session;
                    try {
                        // Registers cameraCaptureCallback so iso and exposureTime start tracking
                        // the sensor.
                        FingerCamera.this.previewCaptureSession.setRepeatingRequest(FingerCamera.this.captureRequestBuilder.build(), FingerCamera.this.cameraCaptureCallback, FingerCamera.this.bgHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigureFailed: startPreview");
                }

            }, null);

        } catch (CameraAccessException e) {
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
        }
    }

    /**
     * Switches to recording: prepares the recorder, then opens a session with preview, recorder
     * and reader surfaces. The repeating record request feeds only the preview and the recorder;
     * the reader gets stills from startStillCaptureRequest.
     */
    private void startRecord() {
        // Guards against a second start while the recorder is running.
        if (this.isRecording) {
            return;
        }
        try {
            setupMediaRecorder();
            SurfaceTexture surfaceTexture = this.textureView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);
            Surface recordSurface = this.mediaRecorder.getSurface();

            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            // In recording mode the defaults copy the current iso and exposureTime into the
            // request, so the video keeps the last preview or prop values.
            this.captureRequestBuilderSetDefaults(this.captureRequestBuilder);
            this.captureRequestBuilder.addTarget(previewSurface);
            this.captureRequestBuilder.addTarget(recordSurface);

            // The reader surface must be part of the session even though the repeating request
            // does not target it, or the snapshot requests could not use it.
            this.cameraDevice.createCaptureSession(Arrays.asList(previewSurface, recordSurface, this.imageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    FingerCamera.this.recordCaptureSession = session;
                    try {
                        FingerCamera.this.recordCaptureSession.setRepeatingRequest(FingerCamera.this.captureRequestBuilder.build(), null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FingerCamera.this.startStillCaptureRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "onConfigureFailed: startRecord");
                }

            }, null);

            // The recorder starts as soon as session creation is requested, before onConfigured.
            // isRecording is set only if start succeeds, so a failure here leaves the guard open
            // for another try.
            this.mediaRecorder.start();
            this.isRecording = true;
        } catch (Exception e) {
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
        }
    }

    /**
     * Configures the recorder from the camcorder profile paired with this camera id, with the
     * output file taken from the uploader keyed by readingUUID. The calls follow MediaRecorder's
     * required state order, ending in prepare.
     */
    private void setupMediaRecorder() throws IOException {
        CamcorderProfile profile = cameraPair.second;
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.mediaRecorder.setOutputFile(this.fingerCameraUploader.setVideoFile(this.readingUUID));
        this.mediaRecorder.setOutputFormat(profile.fileFormat);
        this.mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
        this.mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
        this.mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
        this.mediaRecorder.setVideoEncoder(profile.videoCodec);
        this.mediaRecorder.setOrientationHint(this.totalRotation);
        this.mediaRecorder.prepare();
    }

    /**
     * While recording, fires every CALCULATION_TIME_BETWEEN_FRAMES_MS on the main thread, issues
     * one video-snapshot capture into the reader and schedules itself again. The loop ends on the
     * first run after stop clears isRecording.
     */
    private void startStillCaptureRequest() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isRecording) {
                        FingerCamera.this.captureRequestBuilder = FingerCamera.this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
                        FingerCamera.this.captureRequestBuilder.removeTarget(FingerCamera.this.imageReader.getSurface());
                        FingerCamera.this.captureRequestBuilder.addTarget(FingerCamera.this.imageReader.getSurface());
                        // The defaults copy the recording ISO and exposure into the snapshot too,
                        // so analysed stills match the video.
                        FingerCamera.this.captureRequestBuilderSetDefaults(FingerCamera.this.captureRequestBuilder);
                        // No capture callback is passed, so the shared ISO and exposure fields are
                        // not updated during recording.
                        FingerCamera.this.recordCaptureSession.capture(FingerCamera.this.captureRequestBuilder.build(), null, null);
                        FingerCamera.this.startStillCaptureRequest();
                    }
                } catch (CameraAccessException e) {
                    FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
                }
            }
        }, CALCULATION_TIME_BETWEEN_FRAMES_MS);
    }

    /**
     * Ends a timed recording: tears down the camera first, then uploads the collected analytics
     * and tells the view.
     */
    void stopRecord() {
        try {
            stop();
            this.fingerCameraUploader.upload(this.analytics, this.isProd);
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_RECORDED", null);
        } catch (Exception e) {
            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_ERROR", e.getMessage());
        }
    }

    void stop() {
        // Cleared first so the snapshot loop and changeBrightness stop acting on sessions that are
        // about to close.
        this.isRecording = false;
        if (this.mediaRecorder != null) {
            try {
                // MediaRecorder.stop throws IllegalStateException if recording never started, and
                // RuntimeException if no frame was written yet. Release still runs after the catch.
                this.mediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            this.mediaRecorder.release();
            this.mediaRecorder = null;
        }
        // Sessions, reader and device are closed in that order; the fields keep their references
        // afterwards.
        if (this.previewCaptureSession != null) {
            this.previewCaptureSession.close();
        }
        if (this.recordCaptureSession != null) {
            this.recordCaptureSession.close();
        }
        if (this.imageReader != null) {
            this.imageReader.close();
        }
        if (this.cameraDevice != null) {
            this.cameraDevice.close();
        }
    }

    /**
     * Starts collecting raw JPEG frames in ImageCapture.
     */
    public void startFrameVideo() {
        this.frameShots = new ArrayList<>();
    }

    /**
     * Hands the collected frames and analytics to the uploader, then stops collecting and starts a
     * fresh analytics list.
     */
    public void uploadFrameVideo() {
        this.fingerCameraUploader.uploadFrameVideo(this.frameShots, this.analytics, this.isProd);
        this.frameShots = null;
        this.analytics = new ArrayList<>();
    }

    /**
     * Recording needs both a reading id and a non-zero length; anything else is preview.
     */
    private boolean isPreview() {
        return this.readingUUID == null || this.videoRecordingLength == 0;
    }

    /**
     * Starts recording and schedules stopRecord after videoRecordingLength seconds, e.g. 30 gives
     * 30,000 ms; stopVideo cancels this timer.
     */
    private void startRecordingTimer() {
        this.startRecord();
        this.postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FingerCamera.this.stopRecord();
            }
        }, this.videoRecordingLength * 1000);
    }

    /**
     * Applies torch, AF off, AE off and AWB auto to a builder, and stores the AWB mode and colour
     * gains the builder now holds for the getters.
     */
    private void captureRequestBuilderSetDefaults(CaptureRequest.Builder captureRequestBuilder) {
        captureRequestBuilder.set(CaptureRequest.FLASH_MODE, getFlashMode());
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);

        this.AWBMode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
        // Read from the builder, not from a capture result, so this is whatever the template or
        // earlier sets put there, possibly null.
        this.rggbChannelVector = captureRequestBuilder.get(CaptureRequest.COLOR_CORRECTION_GAINS);
        // When recording, the last ISO and exposure from preview or the setters are applied as
        // manual values. After 500 ms the white balance lock is set on this same builder, and only
        // requests built after that carry the lock.
        if (!isPreview()) {
            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, this.iso);
            captureRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, this.exposureTime);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (captureRequestBuilder == null) {
                        return;
                    }
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
                }
            }, 500);
        }
    }

    /**
     * Torch mode keeps the light on through every frame; it is off when the prop disables it.
     */
    private int getFlashMode() {
        return this.cameraFlashDisabled ? CameraMetadata.FLASH_MODE_OFF : CameraMetadata.FLASH_MODE_TORCH;
    }

    //------------------------- Props -------------------------//
    public void setProd(boolean value) {
        this.isProd = value;
    }

    /**
     * Reapplies the defaults so the torch change takes effect. In preview the request is reissued
     * at once; while recording only the builder changes, and later snapshot requests build their
     * own.
     */
    public void setCameraFlashDisabled(boolean value) {
        this.cameraFlashDisabled = value;
        if (this.captureRequestBuilder == null) {
            return;
        }
        this.captureRequestBuilderSetDefaults(this.captureRequestBuilder);
        if (!this.isRecording) {
            try {
                this.previewCaptureSession.setRepeatingRequest(this.captureRequestBuilder.build(), null, this.bgHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Boolean getCameraFlashDisabled() {
        return this.cameraFlashDisabled;
    }

    public Long getExposureTime() {
        return this.exposureTime;
    }

    public Integer getISO() {
        return this.iso;
    }

    /**
     * Profile values are boxed; each is null when the camera pair has no profile.
     */
    public Integer getVideoFrameRate() {
        return this.cameraPair.second == null ? null : this.cameraPair.second.videoFrameRate;
    }

    public Integer getVideoFrameWidth() {
        return this.cameraPair.second == null ? null : this.cameraPair.second.videoFrameWidth;
    }

    public Integer getVideoFrameHeight() {
        return this.cameraPair.second == null ? null : this.cameraPair.second.videoFrameHeight;
    }

    public Integer getAWBMode() {
        return AWBMode;
    }

    public RggbChannelVector getRggbChannelVector() {
        return rggbChannelVector;
    }

    public void setReadingUUID(String readingUUID) {
        this.readingUUID = readingUUID;
    }

    public void setVideoRecordingLength(int videoRecordingLength) {
        this.videoRecordingLength = videoRecordingLength;
    }

    /**
     * Cancels the pending recording timer, and anything else on postHandler, so stopRecord and its
     * upload do not run, then tears down the camera.
     */
    public void stopVideo() {
        this.postHandler.removeCallbacksAndMessages(null);
        stop();
    }

    /**
     * Values set here are used by the next recording request; in preview, a capture result
     * overwrites them.
     */
    public void setIso(Integer iso) {
        this.iso = iso;
    }

    /**
     * Truncates toward zero, e.g. 1.66e7 becomes 16,600,000 ns.
     */
    public void setExposureTime(double exposureTime) {
        this.exposureTime = (long) exposureTime;
    }

    /**
     * When set, the brightness check is reported as passing in emitFingerCheckEvent regardless of
     * detection.
     */
    public void setConditionBrightnessForce(boolean force) {
        this.conditionBrightnessForce = force;
    }

    public void setConditionLensCoveredForce(boolean force) {
        this.conditionLensCoveredForce = force;
    }

    public void setConditionGentlePressureForce(boolean force) {
        this.conditionGentlePressureForce = force;
    }
}
