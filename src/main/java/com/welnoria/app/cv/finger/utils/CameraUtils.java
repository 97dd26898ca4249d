/*
 * Queries the camera2 CameraManager and turns camera characteristics and CamcorderProfile support
 * into either one chosen recording camera or a list of per-camera descriptions. getBestCamera
 * keeps back-facing cameras whose hardware level is known and neither LEGACY nor LIMITED, then
 * ranks them with the fixed scores of getCamcorderProfileBest. getCameraStatistics describes every
 * camera through the string helpers. Both parse camera2 ID strings as integers for
 * CamcorderProfile, so they expect numeric IDs, and both return null when the camera service
 * throws CameraAccessException.
 */
package com.welnoria.app.cv.finger.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraUtils {

    private static final String TAG = "FingerCameraUtils";

    public static Pair<String, CamcorderProfile> getBestCamera(Context context, Boolean debug) {


        CameraManager manager;
        try {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIDs = manager.getCameraIdList();
            // Records each candidate's score and profile so the winner's profile can be fetched
            // after the loop; only the best entry is ever read back.
            HashMap<String,  Pair<Double, CamcorderProfile>> cameras = new HashMap<String,  Pair<Double, CamcorderProfile> >();
            Pair<Double, CamcorderProfile> currentCamera;
            CameraCharacteristics characteristics;
            // Starts at positive infinity so the first scored camera always becomes the best; the
            // strict comparison below keeps the earlier camera on a tie.
            Double bestProfileScore = Double.POSITIVE_INFINITY;
            String bestCamera = null;
            for (String cameraID : cameraIDs) {
                characteristics = manager.getCameraCharacteristics(cameraID);
                Integer hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Example: back camera 0 supports 720P and scores 7, back camera 2 supports only
                // 1080P and scores 8, so camera 0 wins; a front camera or a LIMITED one is never
                // scored.
                if(characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK && !isCameraLegacyOrLimited(hardwareLevel)) {
                    currentCamera = getCamcorderProfileBest(Integer.parseInt(cameraID));
                    // A camera with none of the listed profiles yields null and is left out
                    // entirely.
                    if (currentCamera != null){
                        cameras.put(cameraID, currentCamera);
                        // Lower score means a better profile.
                        Double profileScore = currentCamera.first;
                        if (bestProfileScore > profileScore){
                            bestProfileScore = profileScore;
                            bestCamera = cameraID;
                        }
                    }
                }
            }
            if(bestCamera != null){
                Pair<Double, CamcorderProfile> bestProfile = cameras.get(bestCamera);
                return new Pair<>(bestCamera, bestProfile.second);
            }
            // Reached when no back-facing camera passed the level filter with a usable profile.
            return null;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to check camera legacy status, returning true.", e);
            return null;
        }
    }

    public static ArrayList<CameraStatistics> getCameraStatistics(Context context) {

        CameraManager manager;
        try {
            manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIDs = manager.getCameraIdList();
            CameraCharacteristics characteristics;
            ArrayList<CameraStatistics> cameraStatistics = new ArrayList<CameraStatistics>();

            // Unlike getBestCamera, no filter is applied, so the list has one entry per reported
            // camera ID, front and external cameras included.
            for (String cameraID : cameraIDs) {
                characteristics = manager.getCameraCharacteristics(cameraID);
                CameraStatistics currentCameraStatistics = new CameraStatistics(
                        cameraID,
                        getCameraHardwareLevel(characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)),
                        getCameraPosition(characteristics),
                        getHighSpeedCameraProfileBest(Integer.parseInt(cameraID)));
                cameraStatistics.add(currentCameraStatistics);

            }
            return cameraStatistics;
        } catch (CameraAccessException e) {
            Log.e(TAG, "Failed to check camera legacy status, returning true.", e);
            return null;
        }
    }


    /**
     * Tries the high-speed quality levels from HIGH_SPEED_HIGH down to HIGH_SPEED_LOW and returns
     * the constant name of the first one the camera has, or an empty string when it has none.
     */
    public static String getHighSpeedCameraProfileBest(Integer cameraId) {

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH)) {
            return "QUALITY_HIGH_SPEED_HIGH";

        }  else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_2160P)) {
            return "QUALITY_HIGH_SPEED_2160P";

        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_1080P)) {
            return "QUALITY_HIGH_SPEED_1080P";

        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_720P)) {
            return "QUALITY_HIGH_SPEED_720P";

        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_480P)) {
            return "QUALITY_HIGH_SPEED_480P";

        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH_SPEED_LOW)) {
            return "QUALITY_HIGH_SPEED_LOW";

        }

        return "";
    }

    /**
     * Checks qualities in a fixed preference order, 720P before 1080P, 480P, HIGH, 2160P, CIF,
     * QVGA and LOW, and scores the first match from 7.0 up to 14.0 in steps of one. A camera with
     * only QVGA, for example, scores 13.0. Returns null when none apply.
     */
    public static Pair<Double, CamcorderProfile> getCamcorderProfileBest(Integer cameraId) {


        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            return new Pair<>(7.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            return new Pair<>(8.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            return new Pair<>(9.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH)) {
            return new Pair<>(10.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P)) {
            return new Pair<>(11.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            return new Pair<>(12.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            return new Pair<>(13.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA));
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW)) {
            return new Pair<>(14.0, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
        }
        return null;

    }

    /**
     * A null level counts as legacy or limited, so a camera that does not report its level is
     * rejected; EXTERNAL, FULL and LEVEL_3 pass.
     */
    public static boolean isCameraLegacyOrLimited(Integer hardwareLevel) {
        return hardwareLevel == null ||
                hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY ||
                hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
    }

    /**
     * Translates the level constant to its name for reporting, with an empty string for any value
     * not listed.
     */
    private static String getCameraHardwareLevel(Integer hardwareLevel) {
        if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            return "HARDWARE_LEVEL_LEGACY";
        } else if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
            return "HARDWARE_LEVEL_LIMITED";
        } else if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) {
            return "HARDWARE_LEVEL_EXTERNAL";
        } else if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
            return "HARDWARE_LEVEL_FULL";
        } else if (hardwareLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3) {
            return "HARDWARE_LEVEL_3";
        }
        return "";
    }

    /**
     * Reads LENS_FACING again for each comparison and returns the matching constant name, or an
     * empty string for any other value.
     */
    private static String getCameraPosition(CameraCharacteristics characteristics) {
        if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_FRONT) {
            return "LENS_FACING_FRONT";
        } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
            return "LENS_FACING_BACK";
        } else if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_EXTERNAL) {
            return "LENS_FACING_EXTERNAL";
        }
        return "";
    }
}
