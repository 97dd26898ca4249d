/*
 * Static helpers for face-based camera work: sampling the green channel of a bitmap along two
 * lines through a face box, running contour face detection on a bitmap and handing the result to a
 * callback, taking the bounding box of a point list, and choosing a camera preview size. The
 * detector and its options are static fields built once when the class loads, so every detection
 * call shares one client. faceLimits returns the same FaceBoundaries type that greenAverage reads,
 * so a box can be built from contour points and then sampled.
 */
package com.welnoria.app.cv.face.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.welnoria.app.cv.utils.CompareSizesByArea;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceUtils {
    private final static String TAG = "FaceUtils";

    /**
     * Contour mode ALL makes each detected Face carry contour point lists, which is the kind of
     * point list faceLimits expects.
     */
    private static FaceDetectorOptions faceDetectorOptions = new FaceDetectorOptions.Builder()
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
            .build();

    /**
     * One detector client serves every call; a client made per frame was never closed.
     */
    private static FaceDetector faceDetector = FaceDetection.getClient(faceDetectorOptions);

    /**
     * Averages the green value of the pixels on two lines through the face: a row at half the face
     * height covering the middle 80% of its width, and a full-height column at half its width. For
     * example, left=100, right=300, top=50 and bottom=250 give a row at y=150 from x=120 to 280
     * (160 pixels) and a column at x=200 of 200 pixels, so the sum is divided by 360. A realSize
     * with a zero side returns 0.0 before the bitmap is read.
     */
    public static Double greenAverage(Bitmap bmp, FaceBoundaries face, Size realSize) {

        if (realSize.getWidth() == 0 || realSize.getHeight() == 0) {
            return 0.0;
        }

        // Horizontal line through the middle of the face
        float verticalRange = (face.bottom - face.top);

        int rowY = (int) ((int) face.top + (verticalRange * 0.5));
        if (rowY < 0) {
            rowY = 0;
        }

        int faceWidth = (int) (face.right - face.left);

        int rowStartX = (int) ((int) face.left + (faceWidth * 0.1));
        if (rowStartX < 0) {
            rowStartX = 0;
        }

        int rowEndX = (int) (rowStartX + (faceWidth * 0.8));
        // The end of the row is clamped against realSize, while the bitmap reads below are clamped
        // against the bitmap's own size.
        if (rowEndX >= realSize.getWidth()) {
            rowEndX = realSize.getWidth() - 1;
        }

        int rowWidth = rowEndX - rowStartX;

        // Vertical line through the middle of the face
        int columnTopY = (int) face.top;
        int columnBottomY = (int) face.bottom;
        int columnX = (int) (face.left + (faceWidth * 0.5));

        int columnHeight = columnBottomY - columnTopY;


        // initialize the pixel and pixel intensity list
        int intensityLength = (rowWidth * 1) + (columnHeight * 1);

        int[] rowPixels = new int[rowWidth * 1];
        int[] columnPixels = new int[columnHeight * 1];

        // read a horizontal slice of the image
        if (rowStartX + rowWidth > bmp.getWidth()) {
            // Shifts the row left so that all rowWidth pixels fall inside the bitmap; its length
            // stays the same.
            rowStartX = bmp.getWidth() - rowWidth;
        }

        bmp.getPixels(
                rowPixels,
                0,
                rowWidth,
                rowStartX,
                (rowY + 1 > bmp.getHeight()) ? bmp.getHeight() - 1 : rowY,
                rowWidth,
                1
        );

        // read a vertical slice of the image

        if (columnX + 1 > bmp.getWidth()) {
            columnX = bmp.getWidth() - 1;
        }

        if (columnTopY < 0) {
            columnTopY = 0;
        }

        if (columnTopY + columnHeight > bmp.getHeight()) {
            // Moves the column up so that all columnHeight pixels fit in the bitmap height.
            columnTopY = bmp.getHeight() - columnHeight;
        }

        bmp.getPixels(
                columnPixels,
                0,
                1,
                columnX,
                columnTopY,
                1,
                columnHeight
        );

        // determine the average green intensity

        double totalG = 0.0;
        for (int i : rowPixels) {
            totalG += Color.green(i);
        }

        for (int i : columnPixels) {
            totalG += Color.green(i);
        }

        // Guards the division when both lines are empty; the loops then added nothing, so the
        // result is 0.0 rather than NaN.
        if (intensityLength == 0) {
            return 0.0;
        }

        return totalG / intensityLength;
    }

    /**
     * Wraps the bitmap with its rotation and runs the shared detector asynchronously. On success
     * the face list goes to the handler; the failure listener is empty, so on failure the handler
     * is never called.
     */
    public static void detectFaceFeatures(Bitmap bmp, int cameraRotation, FaceDetectorHandler faceDetectorHandler) {
        InputImage image = InputImage.fromBitmap(bmp, cameraRotation);
        faceDetector
                .process(image)
                .addOnSuccessListener(new OnSuccessListener<List<Face>>() {
                    @Override
                    public void onSuccess(List<Face> faces) {
                        faceDetectorHandler.onSuccess(faces);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                    }
                });
    }

    /**
     * Returns the bounding box of the points. The first point sets every bound, so a bound of 0.0
     * on the frame's edge is kept. An empty list yields a box of all zeros.
     */
    public static FaceBoundaries faceLimits(List<PointF> allPoints, Bitmap bitmap) {
        float top = 0.0f, bottom = 0.0f, left = 0.0f, right = 0.0f;
        boolean first = true;

        for (PointF point : allPoints) {
            if (first || point.y < top) {
                top = point.y;
            }
            if (first || point.y > bottom) {
                bottom = point.y;
            }
            if (first || point.x < left) {
                left = point.x;
            }
            if (first || point.x > right) {
                right = point.x;
            }
            first = false;
        }

        return new FaceBoundaries(left, right, top, bottom);
    }

    /**
     * Each ratio is long side over short side, so orientation does not matter: a 1080x1920 view
     * and a 1280x720 option both give 1.777, a distance of 0. Options larger than maxWidth or
     * maxHeight are skipped.
     */
    public static Size chooseOptimaPreviewSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        // Pick the size within the max bounds whose aspect ratio is closest to the view's

        double preferredRatio = 0.0;

        if (textureViewWidth > textureViewHeight) {
            preferredRatio = (double) textureViewWidth / textureViewHeight;
        } else {
            preferredRatio = (double) textureViewHeight / textureViewWidth;
        }


        double preferredSizeRatio = Double.POSITIVE_INFINITY;
        Size preferredSize = null;

        List<Size> otherSizes = new ArrayList<Size>();
        for (Size option : choices) {
            if (option.getWidth() > maxWidth || option.getHeight() > maxHeight) {
                continue;
            }

            double ratio = 0.0;

            if (option.getWidth() > option.getHeight()) {
                ratio = (double) option.getWidth() / option.getHeight();
            } else {
                ratio = (double) option.getHeight() / option.getWidth();
            }

            // The first option within bounds always wins, because its distance to an infinite
            // preferredSizeRatio is infinite. preferredSize is therefore non-null before the tie
            // branch is ever evaluated. Ties keep the larger area.
            if (Math.abs(ratio - preferredRatio) < Math.abs(preferredSizeRatio - preferredRatio) ||
                    (Math.abs(ratio - preferredRatio) == Math.abs(preferredSizeRatio - preferredRatio) &&
                            preferredSize.getHeight() * preferredSize.getWidth() < option.getHeight() * option.getWidth())) {
                preferredSizeRatio = ratio;
                preferredSize = option;
            } else {
                // Sizes that do not improve on the current best are kept here for the area-based
                // fallback.
                otherSizes.add(option);
            }
        }

        if (preferredSize != null) {
            return preferredSize;
        } else if (otherSizes.size() > 0) {
            return Collections.max(otherSizes, new CompareSizesByArea());
        } else {
            // No choice fits within the max bounds, so the first choice is returned; an empty
            // array throws ArrayIndexOutOfBoundsException here.
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }
}
