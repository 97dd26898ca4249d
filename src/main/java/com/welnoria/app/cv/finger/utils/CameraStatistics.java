/*
 * Public string fields describing one camera, as CameraUtils.getCameraStatistics fills them: ID,
 * hardware level name, lens facing name and best high-speed profile name, the last three empty
 * when unrecognized.
 */
package com.welnoria.app.cv.finger.utils;

public class CameraStatistics {
    public String cameraId;
    public String cameraHardwareLevel;
    public String cameraPosition;
    public String cameraHighSpeedCameraProfileBest;

    public CameraStatistics(String cameraId, String cameraHardwareLevel, String cameraPosition, String cameraHighSpeedCameraProfileBest) {
        this.cameraId = cameraId;
        this.cameraHardwareLevel = cameraHardwareLevel;
        this.cameraPosition = cameraPosition;
        this.cameraHighSpeedCameraProfileBest = cameraHighSpeedCameraProfileBest;
    }
}
