/*
 * Builds the path of a finger-camera recording in the app cache and sends it to S3 through the AWS
 * TransferUtility, together with per-frame bitmaps and a JSON summary of per-frame analytics and
 * camera settings. setVideoFile must run before upload, because upload returns at once while
 * videoFile is null. upload first prunes older recordings in the same folder, then starts the
 * video transfer, then uploads the analytics JSON named after the video file. The video listener
 * deletes the local file on completion, restarts failed transfers up to a cap, and reports each
 * stage to the React Native view through FingerCameraViewHelper. A production flag chooses between
 * the production and test bucket names.
 */
package com.welnoria.app.cv.finger.utils;

import android.util.Log;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.mobileconnectors.s3.transferutility.UploadOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.welnoria.app.cv.finger.FingerCameraView;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerCameraUploader {

    private static final String BUCKET_NAME = "aws-fingercv";
    private static final String BUCKET_NAME_TEST = "awscv-fingercv-test";
    private static final String BUCKET_FRAMESHOT_NAME = "aws-fingercv-frameshot";
    private static final String BUCKET_FRAMESHOT_NAME_TEST = "awscv-fingercv-frameshot-test";
    private static final String FOLDER_SEPARATOR = "/";
    private static final String VIDEO_EXTENSION = ".mp4";
    private static final String UPLOAD_DIRECTORY = FOLDER_SEPARATOR.concat("CVUploads");
    /**
     * Cap compared with uploadRetryCount in the FAILED branch; the counter lives on the instance,
     * so the cap counts restarts across every video this uploader sends.
     */
    private static final long UPLOAD_RETRY = 5;
    /**
     * Number of newest files rollFiles leaves in the upload folder; with 5 files there, the two
     * oldest are deleted.
     */
    private static final int FILES_IN_QUEUE = 3;

    private ThemedReactContext context;
    private FingerCameraView fingerCameraView;
    /**
     * Raised by one after each restart in the FAILED branch and never lowered here.
     */
    private Integer uploadRetryCount = 0;
    /**
     * Set by setVideoFile; upload and rollFiles both read it, and rollFiles uses its parent as the
     * folder to prune.
     */
    File videoFile;

    /**
     * Maps a transfer id to the local file it sends, because onStateChanged receives only the id
     * and the COMPLETED branch needs the file to delete it.
     */
    Map<Integer, File> filesUploading = new HashMap<>();

    /**
     * The context supplies the cache folder and the transfer utilities; the view is both the
     * target of status events and the source of camera settings for the analytics JSON.
     */
    public FingerCameraUploader(ThemedReactContext context, FingerCameraView fingerCameraView) {
        super();
        this.context = context;
        this.fingerCameraView = fingerCameraView;
    }

    /**
     * Builds <cacheDir>/CVUploads/<fileName>.mp4, creating the folder if needed, and returns its
     * absolute path; e.g. "abc" gives .../CVUploads/abc.mp4. The file itself is not created here.
     */
    public String setVideoFile(String fileName) {
        videoFile = new File(this.getUploadDir().concat(FOLDER_SEPARATOR).concat(fileName).concat(VIDEO_EXTENSION));
        return videoFile.getAbsolutePath();
    }

    public void upload(ArrayList<Analytics> analyticsQueue, boolean isProduction) {
        if (videoFile == null) return;
        // rollFiles needs videoFile already set to find the folder, and it runs before the new
        // transfer starts.
        rollFiles(isProduction);
        recordingUpload(isProduction, videoFile);
        TransferUtility transferUtility = CVUploadUtils.getTransferUtilityMain(context, getBucketName(isProduction));
        // The analytics key follows the video's file name, so abc.mp4 gives
        // abc.mp4.additional-data.json in the same main bucket.
        uploadAnalytics(analyticsQueue, videoFile.getName(), transferUtility);
    }

    /**
     * Uploads each stream as a BMP object in the frame-shot bucket, then the analytics JSON. A
     * null or empty list returns without uploading anything, analytics included.
     */
    public void uploadFrameVideo(ArrayList<InputStream> frameVideoStream, ArrayList<Analytics> analytics, boolean isProduction) {
        if (frameVideoStream == null || frameVideoStream.size() <= 0) return;
        TransferUtility transferUtility = CVUploadUtils.getTransferUtilitySecondary(context, getFrameShotBucketName(isProduction));

        // One random prefix per call, so all frames of this call and their JSON share it.
        String videoName = UUID.randomUUID().toString();


        for (int i = 0; i < frameVideoStream.size(); i++) {
            InputStream frameStream = frameVideoStream.get(i);

            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentType("image/bmp");

            try {
                // The index keeps frame order in the key: three streams give <uuid>-0.bmp,
                // <uuid>-1.bmp and <uuid>-2.bmp. An IOException is printed and the loop goes on to
                // the next frame.
                transferUtility.upload(String.format("%s-%d.bmp", videoName, i), frameStream, UploadOptions.builder().objectMetadata(metadata).build());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The JSON key becomes <uuid>.bmp.additional-data.json.
        uploadAnalytics(analytics, String.format("%s.bmp", videoName), transferUtility);
    }

    /**
     * Flattens the per-frame analytics into one JSON object, with a per-frame array and a mean
     * from Analytics.mean for brightness and each lens region, then adds the current settings from
     * the view's FingerCamera and uploads it as <videoName>.additional-data.json. Each entry needs
     * at least one brightness value and four lens entries, or get throws.
     */
    public void uploadAnalytics(ArrayList<Analytics> analyticsQueue, String videoName, TransferUtility transferUtility) {
        // Only the first brightness value of each frame is used; three queued frames give a
        // three-element array in queue order.
        List<Double> brightnessList = analyticsQueue.stream().map(p -> p.fingerBrightPair.second.get(0)).collect(Collectors.toList());
        // Lens entries are read by position: index 0 top, 1 bottom, 2 left, 3 right. These four
        // lists feed the lensTop, lensBottom, lensLeft and lensRight keys.
        List<LensPairs> lensCoveredListTop = analyticsQueue.stream().map(p -> p.lensCoveredPair.second).map(l -> l.get(0)).collect(Collectors.toList());
        List<LensPairs> lensCoveredListBottom = analyticsQueue.stream().map(p -> p.lensCoveredPair.second).map(l -> l.get(1)).collect(Collectors.toList());
        List<LensPairs> lensCoveredListLeft = analyticsQueue.stream().map(p -> p.lensCoveredPair.second).map(l -> l.get(2)).collect(Collectors.toList());
        List<LensPairs> lensCoveredListRight = analyticsQueue.stream().map(p -> p.lensCoveredPair.second).map(l -> l.get(3)).collect(Collectors.toList());

        JSONObject additionalData = new JSONObject();
        try {
            additionalData.put("isAndroid", true);
            additionalData.put("brightness", new JSONArray(brightnessList));
            additionalData.put("brightnessAvg", Analytics.mean(brightnessList));

            // Both pressure keys are the constant string "-1"; nothing from the queue is read for
            // them.
            additionalData.put("pressure", "-1");
            additionalData.put("pressureAvg", "-1");


            additionalData.put("lensTopR", new JSONArray(lensCoveredListTop.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensTopG", new JSONArray(lensCoveredListTop.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensTopB", new JSONArray(lensCoveredListTop.stream().map(p -> p.B).collect(Collectors.toList())));

            additionalData.put("lensTopRAvg", Analytics.mean(lensCoveredListTop.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensTopGAvg", Analytics.mean(lensCoveredListTop.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensTopBAvg", Analytics.mean(lensCoveredListTop.stream().map(p -> p.B).collect(Collectors.toList())));
            // Each Bool array holds the passed flag of every frame, aligned by index with the R, G
            // and B arrays of the same region.
            additionalData.put("lensTopBool", new JSONArray(lensCoveredListTop.stream().map(p -> p.passed).collect(Collectors.toList())));

            additionalData.put("lensBottomR", new JSONArray(lensCoveredListBottom.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensBottomG", new JSONArray(lensCoveredListBottom.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensBottomB", new JSONArray(lensCoveredListBottom.stream().map(p -> p.B).collect(Collectors.toList())));

            additionalData.put("lensBottomRAvg", Analytics.mean(lensCoveredListBottom.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensBottomGAvg", Analytics.mean(lensCoveredListBottom.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensBottomBAvg", Analytics.mean(lensCoveredListBottom.stream().map(p -> p.B).collect(Collectors.toList())));
            additionalData.put("lensBottomBool", new JSONArray(lensCoveredListBottom.stream().map(p -> p.passed).collect(Collectors.toList())));

            additionalData.put("lensLeftR", new JSONArray(lensCoveredListLeft.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensLeftG", new JSONArray(lensCoveredListLeft.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensLeftB", new JSONArray(lensCoveredListLeft.stream().map(p -> p.B).collect(Collectors.toList())));

            additionalData.put("lensLeftRAvg", Analytics.mean(lensCoveredListLeft.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensLeftGAvg", Analytics.mean(lensCoveredListLeft.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensLeftBAvg", Analytics.mean(lensCoveredListLeft.stream().map(p -> p.B).collect(Collectors.toList())));
            additionalData.put("lensLeftBool", new JSONArray(lensCoveredListLeft.stream().map(p -> p.passed).collect(Collectors.toList())));

            additionalData.put("lensRightR", new JSONArray(lensCoveredListRight.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensRightG", new JSONArray(lensCoveredListRight.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensRightB", new JSONArray(lensCoveredListRight.stream().map(p -> p.B).collect(Collectors.toList())));

            additionalData.put("lensRightRAvg", Analytics.mean(lensCoveredListRight.stream().map(p -> p.R).collect(Collectors.toList())));
            additionalData.put("lensRightGAvg", Analytics.mean(lensCoveredListRight.stream().map(p -> p.G).collect(Collectors.toList())));
            additionalData.put("lensRightBAvg", Analytics.mean(lensCoveredListRight.stream().map(p -> p.B).collect(Collectors.toList())));
            additionalData.put("lensRightBool", new JSONArray(lensCoveredListRight.stream().map(p -> p.passed).collect(Collectors.toList())));

            additionalData.put("cameraFlashDisabled", fingerCameraView.getFingerCamera().getCameraFlashDisabled());
            additionalData.put("fps", fingerCameraView.getFingerCamera().getVideoFrameRate());
            additionalData.put("width", fingerCameraView.getFingerCamera().getVideoFrameWidth());
            additionalData.put("height", fingerCameraView.getFingerCamera().getVideoFrameHeight());
            additionalData.put("iso", fingerCameraView.getFingerCamera().getISO());
            additionalData.put("exposureDurationTimescale", fingerCameraView.getFingerCamera().getExposureTime());
            // A constant 1, written next to the value from getExposureTime above.
            additionalData.put("exposureDurationValue", 1);
            additionalData.put("whiteBalanceMode", fingerCameraView.getFingerCamera().getAWBMode());

            // The four white-balance gains are written only when the camera returns an RGGB
            // vector; otherwise those keys are absent.
            if (fingerCameraView.getFingerCamera().getRggbChannelVector() != null) {
                additionalData.put("whiteBalanceRedGain", fingerCameraView.getFingerCamera().getRggbChannelVector().getRed());
                additionalData.put("whiteBalanceBlueGain", fingerCameraView.getFingerCamera().getRggbChannelVector().getBlue());
                additionalData.put("whiteBalanceGreenEven", fingerCameraView.getFingerCamera().getRggbChannelVector().getGreenEven());
                additionalData.put("whiteBalanceGreenOdd", fingerCameraView.getFingerCamera().getRggbChannelVector().getGreenOdd());
            }

            additionalData.put("version", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("application/json");
        // The JSON is uploaded from memory as UTF-8 bytes; no temporary file is written.
        InputStream stream = new ByteArrayInputStream(additionalData.toString().getBytes(StandardCharsets.UTF_8));

        try {
            transferUtility.upload(String.format("%s.additional-data.json", videoName), stream, UploadOptions.builder().objectMetadata(metadata).build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Recordings pile up in the cache folder; only the newest FILES_IN_QUEUE videos are kept.
    // Older ones are deleted and their pending uploads cancelled.
    private void rollFiles(boolean isProduction) {
        // Sorted oldest first by lastModified, so indices below files.length - FILES_IN_QUEUE are
        // the surplus; with three files or fewer the loop does not run.
        File[] files = videoFile.getParentFile().listFiles();
        Arrays.sort(files, Comparator.comparing(File::lastModified));

        TransferUtility transferUtility = CVUploadUtils.getTransferUtilityMain(context, getBucketName(isProduction));
        for (int i = 0; i < files.length - FILES_IN_QUEUE; i++) {
            // For each surplus file, every upload transfer listed for the same absolute path is
            // cancelled before the file is deleted.
            for (TransferObserver uploadInProgress : transferUtility.getTransfersWithType(TransferType.UPLOAD)) {
                if (uploadInProgress.getAbsoluteFilePath().equals(files[i].getAbsolutePath())) {
                    transferUtility.cancel(uploadInProgress.getId());
                }
            }
            files[i].delete();
        }
    }

    /**
     * Uploads the video with its file name as key, emits FINGER_UPLOAD_STARTED and attaches the
     * listener that handles completion and failure.
     */
    private void recordingUpload(boolean isProduction, final File video) {
        // The map keeps this reference for the listener. A retry re-runs this method and starts a
        // fresh transfer, with a new id, of the same video, even once videoFile is a newer one.
        TransferUtility transferUtility = CVUploadUtils.getTransferUtilityMain(context, getBucketName(isProduction));
        TransferObserver videoUploadObserver = transferUtility.upload(video.getName(), video);
        // The id is stored before the listener is attached, so a callback never looks up an id
        // that is not yet in the map.
        filesUploading.put(videoUploadObserver.getId(), video);

        FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_UPLOAD_STARTED", null);

        videoUploadObserver.setTransferListener(
            new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    // On COMPLETED, the local copy is deleted if it still exists, then
                    // FINGER_UPLOADED is emitted.
                    if (state.equals(TransferState.COMPLETED)) {
                        File file = filesUploading.get(id);
                        if (file.exists()) {
                            file.delete();
                        }
                        FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_UPLOADED", null);
                    } else if (state.equals(TransferState.FAILED)) {
                        FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_UPLOAD_ERROR", null);
                        if (uploadRetryCount < UPLOAD_RETRY) {
                            recordingUpload(isProduction, video);
                            FingerCameraViewHelper.emitFingerEvent(fingerCameraView, "FINGER_UPLOAD_RETRY", null);
                            uploadRetryCount = uploadRetryCount + 1;
                        }
                    }
                }
                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // Progress is only logged, not sent to the view.
                    Log.i("fileUpload", "bytesTotal=" + bytesTotal + ", bytesCurrent=" + bytesCurrent);
                }
                @Override
                public void onError(int id, Exception ex) {
                    // Errors are only logged; restarts are driven solely by the FAILED state
                    // above.
                    Log.i("onError: " + id, String.valueOf(ex.getMessage()));
                }
            }
        );
    }

    /**
     * Creates the CVUploads folder under the cache folder if it is absent and returns its path
     * with no trailing separator; setVideoFile adds it.
     */
    private String getUploadDir() {
        String uploadDir = context.getCacheDir().getAbsolutePath().concat(UPLOAD_DIRECTORY);
        File uploadDirFile = new File(uploadDir);
        if (!uploadDirFile.exists()) {
            uploadDirFile.mkdir();
        }
        return uploadDir;
    }

    /**
     * Chooses the bucket for videos and their analytics JSON.
     */
    private String getBucketName(boolean isProduction) {
        if (isProduction) return BUCKET_NAME;
        return BUCKET_NAME_TEST;
    }

    /**
     * Chooses the bucket for frame bitmaps and their analytics JSON.
     */
    private String getFrameShotBucketName(boolean isProduction) {
        if (isProduction) return BUCKET_FRAMESHOT_NAME;
        return BUCKET_FRAMESHOT_NAME_TEST;
    }
}
