/*
 * Uploads face-camera recordings and per-frame BMP snapshots to S3 through the AWS
 * TransferUtility. Each upload is paired with a JSON metadata object built from the
 * motion-detection session, the per-frame analytics and the camera's current settings.
 * setVideoFile must be called first to fix the local .mp4 path. upload then sends the metadata,
 * prunes older recordings from the cache upload folder and queues the video. The video's transfer
 * listener deletes the local file on success, re-submits it on failure and reports each state to
 * React through FaceCameraViewHelper; isProd only picks between production and test bucket names.
 */
package com.welnoria.app.cv.face.utils;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.UploadOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.welnoria.app.cv.breathing.MotionDetection;
import com.welnoria.app.cv.face.FaceCameraView;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class FaceCameraUploader {
    /**
     * Number of newest files kept in the upload folder; rollFiles deletes every older one, so with
     * 5 files present the 2 oldest are removed.
     */
    private static final int FILES_IN_QUEUE = 3;
    private static final String BUCKET_NAME_TEST = "awscv-test";
    private static final String BUCKET_NAME = "awscv";
    private static final String BUCKET_FRAMESHOT_NAME_TEST = "awscv-frameshot-test";
    private static final String BUCKET_FRAMESHOT_NAME = "awscv-frameshot";
    private static final String FOLDER_SEPARATOR = "/";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String MOTION_EXTENSION = ".additional-data.json";
    private static final String UPLOAD_DIRECTORY = "/CVUploads";

    /**
     * Counts failed-upload re-submissions made by this instance; once it reaches UPLOAD_RETRY, no
     * further re-submission is made.
     */
    private Integer uploadRetryCount = 0;
    private static final long UPLOAD_RETRY = 5;
    private MotionDetection motionDetection;
    /**
     * Maps TransferUtility transfer ids to the local file each one sends, so the completion
     * callback, which only receives an id, can delete the right file; every retry adds a new id
     * entry.
     */
    Map<Integer, File> filesUploading = new HashMap<>();
    private ThemedReactContext context;
    private FaceCameraView faceCameraView;
    /**
     * Set by setVideoFile; upload returns without doing anything while it is null.
     */
    File videoFile;

    public FaceCameraUploader(ThemedReactContext context, FaceCameraView faceCameraView, MotionDetection motionDetectionSession) {
        this.context = context;
        this.faceCameraView = faceCameraView;
        this.motionDetection = motionDetectionSession;
    }

    public String setVideoFile(String filename) {
        // Builds <cacheDir>/CVUploads/<filename>.mp4, creating the CVUploads folder if needed;
        // only the path is fixed here and no file is created.
        this.videoFile = new File(getUploadDir().concat(FOLDER_SEPARATOR).concat(filename).concat(VIDEO_EXTENSION));
        return this.videoFile.getAbsolutePath();
    }

    /**
     * Order matters: metadata goes first under the video's name plus .additional-data.json, then
     * rollFiles prunes old files and cancels their transfers, and only then is this recording
     * queued, so the cancellation scan cannot match this recording's own transfer.
     */
    public void upload(boolean isProd, ArrayList<Analytics> analytics, String readingUUID, int faceOutOfFrame, int faceInFrame) {
        if (this.videoFile == null) {
            return;
        }
        TransferUtility transferUtilityMain = CVUploadUtils.getTransferUtilityMain(this.context, this.getBucketName(isProd));
        this.uploadMetadata(this.videoFile.getName(), analytics, transferUtilityMain, faceOutOfFrame, faceInFrame);
        this.rollFiles(isProd);
        this.recordingUpload(isProd, this.videoFile);
    }

    public String getVideoFileAbsolutePath() {
        return videoFile != null ? videoFile.getAbsolutePath() : null;
    }

    public MotionDetection getMotionDetection() {
        return motionDetection;
    }

    /**
     * Uploads each stream as <uuid>-<index>.bmp to the frame-shot bucket, e.g. <uuid>-0.bmp and
     * <uuid>-1.bmp for two frames, then one metadata object named <uuid>.bmp.additional-data.json;
     * a null or empty list uploads nothing, not even metadata.
     */
    public void uploadFrameVideo(ArrayList<InputStream> frameShot, ArrayList<Analytics> analytics, boolean isProd, int faceOutOfFrame, int faceInFrame) {
        if (frameShot != null && frameShot.size() > 0) {
            TransferUtility transferUtility = CVUploadUtils
                    .getTransferUtilitySecondary(this.context, this.getFrameShotBucketName(isProd));

            // One random id per call groups the frames and their metadata under a common prefix.
            String randomId = UUID.randomUUID().toString();

            for (int index = 0; index < frameShot.size(); index++) {
                InputStream inputStream = frameShot.get(index);

                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.setContentType("image/bmp");

                // An IOException on one frame is only printed, and the loop continues with the
                // next index.
                try {
                    transferUtility.upload(String.format("%s-%d.bmp", randomId, index), inputStream,
                            UploadOptions.builder().objectMetadata(objectMetadata).build());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            uploadMetadata(String.format("%s.bmp", randomId), analytics, transferUtility, faceOutOfFrame, faceInFrame);
        }
    }

    /*
     * rolls old files
     * */
    private void rollFiles(boolean isProd) {
        // Sorting by lastModified in ascending order puts the oldest files first, so every index
        // below length - FILES_IN_QUEUE is a file to drop.
        File directory = this.videoFile.getParentFile();
        File[] files = directory.listFiles();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        TransferUtility transferUtility = CVUploadUtils.getTransferUtilityMain(this.context, this.getBucketName(isProd));

        for (int i = 0; i < files.length - FILES_IN_QUEUE; i++) {
            // Any upload of a file about to be deleted is cancelled by matching absolute paths, so
            // no transfer is left reading a file that is gone.
            for (TransferObserver transferObserver : transferUtility.getTransfersWithType(TransferType.UPLOAD)) {
                if (transferObserver.getAbsoluteFilePath().equals(files[i].getAbsolutePath())) {
                    transferUtility.cancel(transferObserver.getId());
                }
            }
            files[i].delete();
        }
    }

    private void recordingUpload(boolean isProd, File videoFile) {
        TransferUtility transferUtility = CVUploadUtils.getTransferUtilityMain(this.context, this.getBucketName(isProd));
        // The object key is the bare file name, e.g. session.mp4, with no folder prefix.
        TransferObserver observer = transferUtility.upload(videoFile.getName(), videoFile);
        this.filesUploading.put(observer.getId(), videoFile);
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // On completion the file is looked up by transfer id and removed from the cache,
                // then VIDEO_UPLOADED is sent to the React side.
                if (state.equals(TransferState.COMPLETED)) {
                    File video = filesUploading.get(id);
                    if (video.exists()) {
                        video.delete();
                    }

                    FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_UPLOADED", null);
                } else if (state.equals(TransferState.FAILED)) {
                    FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_UPLOAD_ERROR", null);

                    if (uploadRetryCount < UPLOAD_RETRY) {
                        recordingUpload(isProd, videoFile);
                        FaceCameraViewHelper.emitFaceEvent(faceCameraView, "VIDEO_UPLOAD_RETRY", null);
                        uploadRetryCount++;
                    }
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                Log.i("fileUpload", "bytesTotal=" + bytesTotal + ", bytesCurrent=" + bytesCurrent);
            }

            @Override
            public void onError(int id, Exception ex) {
                // Errors are only logged here; re-submission is driven by the FAILED state in
                // onStateChanged.
                Log.i("onError: " + id, String.valueOf(ex.getMessage()));
            }
        });
    }

    /**
     * Returns the CVUploads path inside the app cache dir; mkdir creates only that last folder,
     * and only when it is absent.
     */
    private String getUploadDir() {
        File file = context.getCacheDir();
        String filePath = file.getAbsolutePath().concat(UPLOAD_DIRECTORY);

        File uploadDir = new File(filePath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }

        return filePath;
    }

    /**
     * Serialises the metadata, encodes it as UTF-8 and uploads it as application/json under
     * baseName + .additional-data.json. The outer catch also catches failures from getMetadata, so
     * metadata errors are printed and never stop the caller.
     */
    private void uploadMetadata(String baseName, ArrayList<Analytics> analytics, TransferUtility transferUtility, int faceOutOfFrame, int faceInFrame) {
        try {
            String formattedData = this.getMetadata(analytics, faceOutOfFrame, faceInFrame);
            InputStream analyticStream = new ByteArrayInputStream(formattedData.getBytes("UTF-8"));
            try {
                ObjectMetadata objectMetadata = new ObjectMetadata();
                objectMetadata.setContentType("application/json");
                transferUtility.upload(String.format("%s%s", baseName, MOTION_EXTENSION), analyticStream,
                        UploadOptions.builder().objectMetadata(objectMetadata).build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getMetadata(ArrayList<Analytics> analytics, int faceOutOfFrame, int faceInFrame) {
        // Only MotionDetection fields marked @Expose are serialised, and the resulting object is
        // the root that every later property is added to.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        Type type = new TypeToken<MotionDetection>() {
        }.getType();
        JsonElement json = gson.toJsonTree(motionDetection, type);

        json.getAsJsonObject().addProperty("isAndroid", true);

        // Each per-frame list (timestamps, conditions, lightIntensity) is mapped from the same
        // analytics list, so index i in each one refers to the same frame.
        JsonElement timestamps = gson.toJsonTree(analytics.stream().map(item -> item.timestamp).collect(Collectors.toList()));
        json.getAsJsonObject().add("timestamps", timestamps);

        JsonElement faceInFrameCondition = gson.toJsonTree(analytics.stream().map(item -> item.conditions.faceInFrame).collect(Collectors.toList()));
        json.getAsJsonObject().add("faceInFrame", faceInFrameCondition);

        JsonElement faceDistance = gson.toJsonTree(analytics.stream().map(item -> item.conditions.faceDistance).collect(Collectors.toList()));
        json.getAsJsonObject().add("faceDistance", faceDistance);

        JsonElement lighting = gson.toJsonTree(analytics.stream().map(item -> item.conditions.lighting).collect(Collectors.toList()));
        json.getAsJsonObject().add("lighting", lighting);

        JsonElement movement = gson.toJsonTree(analytics.stream().map(item -> item.conditions.movement).collect(Collectors.toList()));
        json.getAsJsonObject().add("movement", movement);

        json.getAsJsonObject().addProperty("faceOutOfFrame", faceOutOfFrame);
        json.getAsJsonObject().addProperty("faceInFrame", faceInFrame);

        JsonElement lightIntensity = gson.toJsonTree(analytics.stream().map(item -> item.lightIntensity).collect(Collectors.toList()));
        json.getAsJsonObject().add("lightIntensity", lightIntensity);

        // Each average comes from Analytics.mean over the matching per-frame value list.
        double lightIntensityAvg = Analytics.mean(analytics.stream().map(item -> item.lightIntensity).collect(Collectors.toList()));
        json.getAsJsonObject().addProperty("lightIntensityAvg", lightIntensityAvg);

        double faceBoundariesTopAvg = Analytics.mean(analytics.stream().map(item -> item.faceBoundaries.top).collect(Collectors.toList()));
        json.getAsJsonObject().addProperty("faceBoundariesTopAvg", faceBoundariesTopAvg);

        double faceBoundariesLeftAvg = Analytics.mean(analytics.stream().map(item -> item.faceBoundaries.left).collect(Collectors.toList()));
        json.getAsJsonObject().addProperty("faceBoundariesLeftAvg", faceBoundariesLeftAvg);

        double faceBoundariesRightAvg = Analytics.mean(analytics.stream().map(item -> item.faceBoundaries.right).collect(Collectors.toList()));
        json.getAsJsonObject().addProperty("faceBoundariesRightAvg", faceBoundariesRightAvg);

        double faceBoundariesBottomAvg = Analytics.mean(analytics.stream().map(item -> item.faceBoundaries.bottom).collect(Collectors.toList()));
        json.getAsJsonObject().addProperty("faceBoundariesBottomAvg", faceBoundariesBottomAvg);
        // Camera settings are read from FaceCameraView's camera at the moment this method runs.
        json.getAsJsonObject().addProperty("fps", faceCameraView.getFaceCamera().getVideoFrameRate());
        json.getAsJsonObject().addProperty("width", faceCameraView.getFaceCamera().getVideoFrameWidth());
        json.getAsJsonObject().addProperty("height",faceCameraView.getFaceCamera().getVideoFrameHeight());
        json.getAsJsonObject().addProperty("iso",faceCameraView.getFaceCamera().getISO());
        json.getAsJsonObject().addProperty("exposureDurationTimescale",faceCameraView.getFaceCamera().getExposureTime());
        json.getAsJsonObject().addProperty("exposureDurationValue",1);
        json.getAsJsonObject().addProperty("whiteBalanceMode",this.faceCameraView.getFaceCamera().getAWBMode());
        // The white-balance gains are written only when the camera has an RGGB channel vector;
        // otherwise those four keys are absent.
        if(this.faceCameraView.getFaceCamera().getRggbChannelVector() != null) {
            json.getAsJsonObject().addProperty("whiteBalanceRedGain",this.faceCameraView.getFaceCamera().getRggbChannelVector().getRed());
            json.getAsJsonObject().addProperty("whiteBalanceBlueGain",this.faceCameraView.getFaceCamera().getRggbChannelVector().getBlue());
            json.getAsJsonObject().addProperty("whiteBalanceGreenEven",this.faceCameraView.getFaceCamera().getRggbChannelVector().getGreenEven());
            json.getAsJsonObject().addProperty("whiteBalanceGreenOdd",this.faceCameraView.getFaceCamera().getRggbChannelVector().getGreenOdd());
        }

        // userMovementTop is the summed absolute step of the face top across frames with top > 0,
        // each step rounded, divided by the frame count with integer division, and the first step
        // is measured from 0. Example: tops 100, 104, 101 give 100 + 4 + 3 = 107, and 107 / 3 =
        // 35. Atomic holders are used because lambdas can only capture effectively final locals.
        AtomicInteger userMovementTopInt = new AtomicInteger();
        AtomicReference<Float> previousFrameTop = new AtomicReference<>(0f);
        analytics.stream().filter(a -> a.faceBoundaries.top > 0).forEach(item -> {
            userMovementTopInt.addAndGet(Math.abs(Math.round(previousFrameTop.get() - item.faceBoundaries.top)));
            previousFrameTop.set(item.faceBoundaries.top);
        });
        int userMovementTopArrayLength = analytics.stream().filter(a -> a.faceBoundaries.top > 0).toArray().length;
        // The division happens only when at least one frame qualified; with none, the value stays
        // 0.
        if(userMovementTopArrayLength > 0) {
            userMovementTopInt.set(userMovementTopInt.get()/ userMovementTopArrayLength);
        }
        JsonElement userMovementTop = gson.toJsonTree(userMovementTopInt.get());
        json.getAsJsonObject().add("userMovementTop", userMovementTop);

        // Same computation as userMovementTop, applied to the left edge of the face box.
        AtomicInteger userMovementLeftInt = new AtomicInteger();
        AtomicReference<Float> previousFrameLeft = new AtomicReference<>(0f);
        analytics.stream().filter(a -> a.faceBoundaries.left > 0).forEach(item -> {
            userMovementLeftInt.addAndGet(Math.abs(Math.round(previousFrameLeft.get() - item.faceBoundaries.left)));
            previousFrameLeft.set(item.faceBoundaries.left);
        });
        int userMovementLeftArrayLength = analytics.stream().filter(a -> a.faceBoundaries.left > 0).toArray().length;
        if(userMovementLeftArrayLength > 0) {
            userMovementLeftInt.set(userMovementLeftInt.get()/userMovementLeftArrayLength);
        }
        JsonElement userMovementLeft = gson.toJsonTree(userMovementLeftInt.get());
        json.getAsJsonObject().add("userMovementLeft", userMovementLeft);

        return json.toString();
    }

    private String getBucketName(boolean isProd) {
        return isProd ? BUCKET_NAME : BUCKET_NAME_TEST;
    }

    private String getFrameShotBucketName(boolean isProd) {
        return isProd ? BUCKET_FRAMESHOT_NAME : BUCKET_FRAMESHOT_NAME_TEST;
    }
}
