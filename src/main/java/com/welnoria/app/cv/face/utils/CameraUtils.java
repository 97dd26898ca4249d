/*
 * Draws a stylised face mesh from ML Kit face contours onto four transparent overlay bitmaps, and
 * also holds camera helpers for picking a front camera, JPEG orientation, preview size and bitmap
 * rotation. drawOverlay drives the mesh: drawFace, drawNose, drawEyeBrows and drawLips each load
 * one or more contours into static point lists, and drawNose also adds derived points to them.
 * drawLines then reads those lists to connect points, so it must run last. Because the point lists
 * are static, every call overwrites them and concurrent calls would share them.
 */
package com.welnoria.app.cv.face.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.ImageView;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;

import j$.util.stream.Collectors;
import j$.util.stream.IntStream;
import j$.util.stream.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Triple;

public class CameraUtils {
    private static final String TAG = "FaceCameraUtils";
    private static final String POINTS = "points";
    private static final String LAYER_1 = "layer1";
    private static final String LAYER_2 = "layer2";
    private static final String LAYER_3 = "layer3";
    /**
     * Position i ties the i-th ImageView given to drawOverlay to a layer key: index 0 gets the
     * landmark dots and indices 1 to 3 get the three line layers.
     */
    private static final String[] translate = {POINTS, LAYER_1, LAYER_2, LAYER_3};

    /**
     * Replaced on every drawOverlay call by the matching contour's point list, and some are then
     * extended in drawNose. drawLines depends on the appended indices, for example
     * noseBridgePoints index 2 and eye index 16 and 17.
     */
    private static List<PointF> facePoints = new ArrayList<>();
    private static List<PointF> leftEyeBrownPoints = new ArrayList<>();
    private static List<PointF> rightEyeBrownPoints = new ArrayList<>();
    private static List<PointF> leftEyePoints = new ArrayList<>();
    private static List<PointF> rightEyePoints = new ArrayList<>();
    private static List<PointF> noseBridgePoints = new ArrayList<>();
    private static List<PointF> noseBottomPoints = new ArrayList<>();
    private static List<PointF> upperLipTopPoints = new ArrayList<>();
    private static List<PointF> lowerLipBottomPoints = new ArrayList<>();

    /**
     * Maps Surface rotations to degrees: ROTATION_0→90, ROTATION_90→0, ROTATION_180→270 and
     * ROTATION_270→180.
     */
    public static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Returns 0 when the device orientation is unknown. Otherwise it rounds the device angle to
     * the nearest multiple of 90, negates it for a front lens, adds the sensor angle and wraps
     * into 0 to 359. For example, sensor 270 and device 100 round to 90. A back camera gives
     * (270+90+360)%360 = 0, and a front camera gives (270-90+360)%360 = 180. A device angle of 350
     * rounds to 360, which the modulo then absorbs.
     */
    public static int getJpegOrientation(CameraCharacteristics cameraCharacteristics, int deviceOrientation) {
        if (deviceOrientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) {
            return 0;
        }
        int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // Round device orientation to a multiple of 90
        deviceOrientation = (deviceOrientation + 45) / 90 * 90;

        // Reverse device orientation for front camera
        boolean facingFront = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT;
        // Negating rather than subtracting from 360 can give a negative value; the +360 below
        // keeps the sum non-negative before the modulo.
        deviceOrientation = facingFront ? -deviceOrientation : deviceOrientation;

        // Calculate desired JPEG orientation relative to camera orientation to make
        // the image upright relative to the device orientation
        int jpegOrientation = (sensorOrientation + deviceOrientation + 360) % 360;

        return jpegOrientation;
    }

    /**
     * Finds the id chosen by getBestCamera, then reports that camera's hardware level as a text
     * label. It returns null when no suitable front camera exists or when camera access fails.
     */
    public static String getCameraType(Context context) {
        try {
            Pair<String, CamcorderProfile> bestCameraData = getBestCamera(context);
            if (bestCameraData == null) {
                return null;
            }
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String cameraId : manager.getCameraIdList()) {
                if (bestCameraData.first.equals(cameraId)) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                    return getCameraHardwareLevel(hwLevel);
                }
            }
        } catch (final CameraAccessException e) {
            Log.e(TAG, "Failed to check camera legacy status, returning true.", e);
        }
        return null;
    }

    /**
     * Considers only front-facing cameras that are not legacy, scores each with
     * getCamcorderProfileBest, and keeps the lowest score. For example, a camera whose first
     * available profile is 720P scores 10, and one with only 1080P scores 9, so the second wins.
     * The result is null if no front camera qualifies or if camera access throws.
     */
    public static Pair<String, CamcorderProfile> getBestCamera(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] camIds = manager.getCameraIdList();
            Map<String, Pair<Double, CamcorderProfile>> cameraIdWithProfiles = new HashMap<>();
            Double min = Double.POSITIVE_INFINITY;
            String bestCameraId = null;
            for (String camId : camIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(camId);
                Integer hwLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                        && !isCameraLegacy(hwLevel)) {
                    // CamcorderProfile takes an integer id, so the camera id string must be
                    // numeric, otherwise parseInt throws.
                    Pair<Double, CamcorderProfile> profile = getCamcorderProfileBest(Integer.parseInt(camId));
                    if (profile != null) {
                        cameraIdWithProfiles.put(camId, profile);
                        // The strict comparison means that on equal scores the camera listed first
                        // by getCameraIdList is kept.
                        if (min > profile.first) {
                            min = profile.first;
                            bestCameraId = camId;
                        }
                    }
                }
            }

            if (bestCameraId != null) {
                Pair<Double, CamcorderProfile> bestProfile = cameraIdWithProfiles.get(bestCameraId);
                return new Pair<>(bestCameraId, bestProfile.second);
            }
        } catch (final CameraAccessException e) {
            Log.e(TAG, "Failed to check camera legacy status, returning true.", e);
        }
        return null;
    }

    /**
     * Checks qualities in a fixed order and returns the first one the camera supports, paired with
     * a score where lower is preferred by getBestCamera. A camera supporting both 720P and 1080P
     * therefore scores 10, because 720P is checked first. A later quality is only reached when all
     * earlier ones are missing. The result is null when none of the listed qualities exists.
     */
    public static Pair<Double, CamcorderProfile> getCamcorderProfileBest(Integer cameraId) {
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P))
            return new Pair(10d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P))
            return new Pair(9d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_1080P));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P))
            return new Pair(11d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_HIGH))
            return new Pair(7d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_2160P))
            return new Pair(8d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_2160P));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF))
            return new Pair(12d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_CIF));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA))
            return new Pair(13d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_QVGA));
        else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_LOW))
            return new Pair(14d, CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_LOW));
        return null;
    }

    /**
     * Maps the known hardware-level constants to labels and returns an empty string for any other
     * value.
     */
    private static String getCameraHardwareLevel(Integer hwLevel) {
        if (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return "HARDWARE_LEVEL_LEGACY";
        if (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) return "HARDWARE_LEVEL_LIMITED";
        if (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) return "HARDWARE_LEVEL_EXTERNAL";
        if (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) return "HARDWARE_LEVEL_FULL";
        if (hwLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) return "HARDWARE_LEVEL_3";
        return "";
    }

    public static boolean isCameraLegacy(Integer hwLevel) {
        // A missing hardware level is treated the same as LEGACY, so such cameras are excluded by
        // getBestCamera.
        if (null == hwLevel || CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == hwLevel) return true;
        return false;
    }

    /**
     * First searches for sizes whose width/height ratio is within 0.05 of width/height, picking
     * the one whose height is closest to the requested height. For a 1280x720 request with choices
     * 1920x1080, 1280x720 and 640x480, the 4:3 size is skipped and 1280x720 wins with a difference
     * of 0. If no ratio matches, it retries over all sizes by height alone. An empty array yields
     * null.
     */
    public static Size getOptimalPreviewSize(Size[] choices, int width, int height) {
        double aspectRatio = (double) width / height;
        // The ratio is computed before this check, but it is only used when choices is non-null.
        if (choices == null) return null;
        int optimalHeight = height;
        // Prefer sizes matching the aspect ratio, closest in height
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : choices) {
            double ratio = (double) size.getWidth() / size.getHeight();
            // Sizes outside the ratio tolerance are ignored in this first pass; the strict
            // less-than keeps the earliest size among equal height differences.
            if (Math.abs(ratio - aspectRatio) > 0.05)
                continue;
            if (Math.abs(size.getHeight() - optimalHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - optimalHeight);
            }
        }
        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Reached only when no size matched the ratio, so the search restarts with a fresh
            // minimum over every size.
            minDiff = Double.MAX_VALUE;
            for (Size size : choices) {
                if (Math.abs(size.getHeight() - optimalHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.getHeight() - optimalHeight);
                }
            }
        }
        return optimalSize;
    }


    /**
     * With reset set, it only clears the given views. Otherwise it needs exactly four views,
     * builds one blank layer per view and runs the drawing steps. The order matters: drawFace
     * fills facePoints, which drawNose reads, and drawLines reads every list filled or extended by
     * the four earlier steps.
     */
    public static void drawOverlay(Bitmap imageBitmap, Face face, boolean reset, ImageView... images) {
        if (reset) {
            // Clearing returns before any contour is read, so face may be anything in this branch.
            Stream.of(images).forEach(image -> image.setImageBitmap(null));
            return;
        }
        // Throws if images does not hold exactly four views.
        HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView = createLayers(imageBitmap, images);

        drawFace(face, tempCanvasBitmapImageView);

        drawNose(face, tempCanvasBitmapImageView);

        drawEyeBrows(face, tempCanvasBitmapImageView);

        drawLips(face, tempCanvasBitmapImageView);

        drawLines(tempCanvasBitmapImageView);

        // Each view gets the bitmap of the layer matched to its position in translate.
        IntStream.range(0, images.length).forEach(i -> {
            Triple<Canvas, Bitmap, ImageView> layer = tempCanvasBitmapImageView.get(translate[i]);
            layer.getThird().setImageBitmap(layer.getSecond());
        });
    }

    private static HashMap<String, Triple<Canvas, Bitmap, ImageView>> createLayers(Bitmap imageBitmap, ImageView[] images) {
        // translate has four keys, so four views are required to map every layer.
        if (images.length != 4) {
            throw new RuntimeException("Unsupported args");
        }
        HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView = new HashMap<>();
        IntStream.range(0, images.length).forEach(i -> {
            ImageView imageView = images[i];
            // Every layer matches the source bitmap's dimensions so that contour coordinates land
            // in the same pixel positions. ARGB_8888 starts fully transparent, so only the drawn
            // marks show over whatever lies beneath.
            Bitmap tempBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas tempCanvas = new Canvas(tempBitmap);
            tempCanvasBitmapImageView.put(translate[i], new Triple<>(tempCanvas, tempBitmap, imageView));
        });
        return tempCanvasBitmapImageView;
    }

    private static void drawLips(Face face, HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView) {
        // These lip lists are read later by drawLines at indices 0, 5 and 10 of the upper lip and
        // 4 of the lower lip, the same points marked here.
        upperLipTopPoints = face.getContour(FaceContour.UPPER_LIP_TOP).getPoints();
        lowerLipBottomPoints = face.getContour(FaceContour.LOWER_LIP_BOTTOM).getPoints();
        // Дорисовка точек

        // Уже есть
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), upperLipTopPoints.get(0));
        // Besides indices 0 and 10, index 5 is also used by drawLines as the joint between the
        // nose and lips.
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), upperLipTopPoints.get(5));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), upperLipTopPoints.get(10));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), lowerLipBottomPoints.get(4));
    }

    private static void drawNose(Face face, HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView) {
        // Besides the two nose contours, the eye contours are loaded here because this method
        // appends derived points to them.
        noseBridgePoints = face.getContour(FaceContour.NOSE_BRIDGE).getPoints();
        noseBottomPoints = face.getContour(FaceContour.NOSE_BOTTOM).getPoints();
        leftEyePoints = face.getContour(FaceContour.LEFT_EYE).getPoints();
        rightEyePoints = face.getContour(FaceContour.RIGHT_EYE).getPoints();

        // Collected before the two points are appended below, so it holds only the original
        // indices 0 and 2.
        List<PointF> filteredNoseBottomPoints = IntStream.range(0, noseBottomPoints.size())
                .filter(i -> i == 0 || i == 2)
                .mapToObj(i -> noseBottomPoints.get(i))
                .collect(Collectors.toList());
        // Дорисовка точек
        float delta = Math.abs(noseBottomPoints.get(2).x - noseBottomPoints.get(0).x) / 1.5f;
        // Adds two points level with nose-bottom points 0 and 2, each pushed outward by the gap
        // between them divided by 1.5. With x0=100 and x2=130, the gap is 30 and delta is 20,
        // giving new points at x=80 and x=150. The nose-bottom contour must have exactly three
        // points for these to become indices 3 and 4, which are used below and in drawLines.
        noseBottomPoints.add(new PointF(noseBottomPoints.get(0).x - delta, noseBottomPoints.get(0).y));
        noseBottomPoints.add(new PointF(noseBottomPoints.get(2).x + delta, noseBottomPoints.get(2).y));

        delta = (noseBridgePoints.get(1).y - noseBridgePoints.get(0).y) / 3f;
        // Moves bridge point 0 down in place by a third of the bridge's vertical span. With y0=200
        // and y1=260, delta is 20 and y0 becomes 220. Later lines and the extension point use this
        // shifted position.
        noseBridgePoints.get(0).y += delta;

        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), noseBridgePoints.get(0));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), noseBridgePoints.get(1));

        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), noseBottomPoints.get(3));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), noseBottomPoints.get(4));

        drawPoints(filteredNoseBottomPoints, tempCanvasBitmapImageView.get(POINTS).getFirst());

        // Левый глаз
        delta = Math.abs(leftEyePoints.get(12).y - noseBottomPoints.get(0).y) * 0.5f;
        // Appends a point below eye point 12, lowered by half the vertical gap between that point
        // and nose-bottom point 0. The eye contour must hold 16 points so the new one is index 16.
        leftEyePoints.add(new PointF(leftEyePoints.get(12).x, leftEyePoints.get(12).y + delta));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), leftEyePoints.get(16));
        delta = Math.abs(facePoints.get(28).x + facePoints.get(33).x) / 2f;
        float y = Math.abs(facePoints.get(28).y + facePoints.get(33).y) / 2f;
        // The new point lies a quarter of the way from face point 28 toward face point 33, taken
        // as the average of point 28 and the midpoint. With f28=(40,300) and f33=(80,200), the
        // midpoint is (60,250) and the result is (50,275). It is appended as index 17.
        float x = Math.abs(facePoints.get(28).x + delta) / 2f;
        y = Math.abs(facePoints.get(28).y + y) / 2f;
        leftEyePoints.add(new PointF(x, y));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), leftEyePoints.get(17));

        // Правый глаз
        delta = Math.abs(rightEyePoints.get(12).y - noseBottomPoints.get(2).y) * 0.5f;
        // Mirrors the left-eye steps using eye point 12 and nose-bottom point 2, and also becomes
        // index 16.
        rightEyePoints.add(new PointF(rightEyePoints.get(12).x, rightEyePoints.get(12).y + delta));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), rightEyePoints.get(16));
        delta = Math.abs(facePoints.get(3).x + facePoints.get(8).x) / 2f;
        y = Math.abs(facePoints.get(3).y + facePoints.get(8).y) / 2f;
        x = Math.abs(facePoints.get(8).x + delta) / 2f;
        y = Math.abs(facePoints.get(8).y + y) / 2f;
        // Placed a quarter of the way from face point 8 toward face point 3, as on the left side,
        // and stored as index 17.
        rightEyePoints.add(new PointF(x, y));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), rightEyePoints.get(17));

        // Точка удлиннения
        delta = (noseBridgePoints.get(0).y - facePoints.get(0).y) * 0.6f;
        // Adds bridge point 2 above the shifted bridge point 0, raised by 60 percent of the
        // vertical gap to face point 0. With bridge y=220 and face y=100, delta is 72 and the new
        // y is 148.
        noseBridgePoints.add(new PointF(noseBridgePoints.get(0).x, noseBridgePoints.get(0).y - delta));
        drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), noseBridgePoints.get(2));
    }

    private static void drawEyeBrows(Face face, HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView) {
        // Only indices 1 and 4 are marked here; drawLines also connects these same two indices on
        // each side.
        leftEyeBrownPoints = face.getContour(FaceContour.LEFT_EYEBROW_BOTTOM).getPoints();
        rightEyeBrownPoints = face.getContour(FaceContour.RIGHT_EYEBROW_BOTTOM).getPoints();
        List<PointF> filteredLeftBrownPoints = IntStream.range(0, leftEyeBrownPoints.size())
                .filter(i -> i == 1 || i == 4)
                .mapToObj(i -> leftEyeBrownPoints.get(i))
                .collect(Collectors.toList());
        List<PointF> filteredRightBrownPoints = IntStream.range(0, rightEyeBrownPoints.size())
                .filter(i -> i == 1 || i == 4)
                .mapToObj(i -> rightEyeBrownPoints.get(i))
                .collect(Collectors.toList());
        // Draw points
        drawPoints(filteredLeftBrownPoints, tempCanvasBitmapImageView.get(POINTS).getFirst());
        drawPoints(filteredRightBrownPoints, tempCanvasBitmapImageView.get(POINTS).getFirst());
    }

    private static void drawFace(Face face, HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView) {
        // This list must be loaded before drawNose and drawLines, which both read face points 0,
        // 3, 8 and 28 or 33.
        facePoints = face.getContour(FaceContour.FACE).getPoints();

        // A subset of face-contour indices that is walked in order to trace a coarse outline, with
        // a dot at each point.
        int[] indices = {0, 3, 8, 12, 16, 18, 20, 24, 28, 33};

        PointF previous = null;
        for (int index : indices) {
            PointF point = facePoints.get(index);
            if (previous != null) {
                String layer = LAYER_1;
                // Each segment is placed on a layer chosen by the index it ends at: a segment
                // ending at 3 stays on layer1, ones ending at 8, 12, 28 or 33 go to layer2, and
                // ones ending at 16 to 24 go to layer3.
                if (index == 8 || index == 12 || index == 28 || index == 33) {
                    layer = LAYER_2;
                } else if (index == 16 || index == 18 || index == 20 || index == 24) {
                    layer = LAYER_3;
                }
                drawLine(tempCanvasBitmapImageView.get(layer).getFirst(), point, previous);
            }
            drawPoint(tempCanvasBitmapImageView.get(POINTS).getFirst(), point);
            previous = point;
        }
        // Closes the outline from the last visited index, 33, back to index 0 on layer1.
        PointF point = facePoints.get(0);
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), point, previous);
    }

    /**
     * Depends on the derived points that drawNose appends, namely nose-bottom indices 3 and 4,
     * bridge index 2 and eye indices 16 and 17, so it must run after drawNose. Each group of
     * segments goes to its own layer.
     */
    private static void drawLines(HashMap<String, Triple<Canvas, Bitmap, ImageView>> tempCanvasBitmapImageView) {
        // Тело
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(0), noseBridgePoints.get(2));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), rightEyeBrownPoints.get(4), leftEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(2), rightEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(2), leftEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(2), facePoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(2), facePoints.get(3));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), noseBridgePoints.get(2), facePoints.get(33));

        // Лоб
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), leftEyeBrownPoints.get(1), leftEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), rightEyeBrownPoints.get(1), rightEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), leftEyeBrownPoints.get(1), leftEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), leftEyeBrownPoints.get(1), facePoints.get(33));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), rightEyeBrownPoints.get(1), rightEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_1).getFirst(), rightEyeBrownPoints.get(1), facePoints.get(3));

        // Дноса
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), lowerLipBottomPoints.get(4), upperLipTopPoints.get(5));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(1), noseBottomPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(1), noseBottomPoints.get(2));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(1), upperLipTopPoints.get(5));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), noseBottomPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), noseBottomPoints.get(2));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), upperLipTopPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), upperLipTopPoints.get(10));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), facePoints.get(24));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), facePoints.get(12));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), leftEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(0), leftEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), rightEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(2), rightEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), facePoints.get(28));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), facePoints.get(8));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(3), leftEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(4), rightEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(0), upperLipTopPoints.get(5));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(2), upperLipTopPoints.get(5));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(0), upperLipTopPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBottomPoints.get(2), upperLipTopPoints.get(10));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), upperLipTopPoints.get(5), upperLipTopPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), upperLipTopPoints.get(5), upperLipTopPoints.get(10));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), leftEyePoints.get(16), leftEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), rightEyePoints.get(16), rightEyePoints.get(17));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(0), noseBridgePoints.get(1));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(0), leftEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(0), rightEyePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(0), leftEyeBrownPoints.get(4));
        drawLine(tempCanvasBitmapImageView.get(LAYER_2).getFirst(), noseBridgePoints.get(0), rightEyeBrownPoints.get(4));

        // Щеки
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), upperLipTopPoints.get(10), facePoints.get(12));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), upperLipTopPoints.get(10), facePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), upperLipTopPoints.get(0), facePoints.get(20));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), upperLipTopPoints.get(0), facePoints.get(24));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), lowerLipBottomPoints.get(4), upperLipTopPoints.get(0));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), lowerLipBottomPoints.get(4), upperLipTopPoints.get(10));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), lowerLipBottomPoints.get(4), facePoints.get(16));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), lowerLipBottomPoints.get(4), facePoints.get(18));
        drawLine(tempCanvasBitmapImageView.get(LAYER_3).getFirst(), lowerLipBottomPoints.get(4), facePoints.get(20));
    }

    /**
     * A new Paint is built for each segment, so changing the line style here affects every line on
     * all three layers.
     */
    private static void drawLine(Canvas canvas, PointF point1, PointF point2) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FFFFFF"));
        paint.setStrokeWidth(3);
        // Set after the colour, so this alpha of 61 out of 255 replaces the opaque alpha from the
        // parsed colour.
        paint.setAlpha(61);
        canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
    }

    private static void drawPoints(List<PointF> points, Canvas canvas) {
        for (PointF point : points) {
            drawPoint(canvas, point);
        }
    }

    /**
     * Draws a dot of radius 3 in pixels; as in drawLine, the alpha of 122 set after the colour
     * overrides the colour's own alpha.
     */
    private static void drawPoint(Canvas canvas, PointF faceLandmarkPoint) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#28F2B6"));
        paint.setAlpha(122);
        canvas.drawCircle(faceLandmarkPoint.x, faceLandmarkPoint.y, 3, paint);
    }

    /**
     * Rotates first, then mirrors across the source centre with scale -1 on the chosen axes.
     * createBitmap maps the whole source through the matrix with filtering on, so a 90 or 270
     * rotation swaps the output width and height.
     */
    public static Bitmap getRotatedFlipped(Bitmap originalImage, int orientationDegrees, boolean isHorizontalFlip, boolean isVerticalFlip) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientationDegrees);
        matrix.postScale((isHorizontalFlip ? -1 : 1), (isVerticalFlip ? -1 : 1), originalImage.getWidth() / 2f,
                originalImage.getHeight() / 2f);
        return Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
    }
}
