/*
 * Stand-in for ML Kit's face detector client (ML Kit is not served). It finds a face simply: the bounding box of the
 * frame's bright region (pixels at least halfway from the darkest to the brightest luminance), when the frame has
 * contrast. In contour mode the box outline is the FACE contour and its vertical centre line the NOSE_BRIDGE.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceDetector {
    private static final int MIN_CONTRAST = 48;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        // Unlike ML Kit, which finishes detection later in the background, this task is already
        // complete when it is returned.
        return Tasks.forResult(detect(image.getBitmap()));
    }

    private List<Face> detect(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int min = 255, max = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            pixels[i] = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            min = Math.min(min, pixels[i]);
            max = Math.max(max, pixels[i]);
        }
        List<Face> faces = new ArrayList<>();
        if (max - min < MIN_CONTRAST) return faces;
        int threshold = (min + max) / 2, left = width, right = -1, top = height, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >= threshold) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        SparseArray<FaceContour> contours = new SparseArray<>();
        // Only FACE, as the box's four corners, and NOSE_BRIDGE are set, so other contour types
        // give null here, while ML Kit also traces the eyes, lips and other features.
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            float centre = (left + right) / 2f;
            contours.put(FaceContour.FACE, new FaceContour(new ArrayList<>(Arrays.asList(new PointF(left, top),
                    new PointF(right, top), new PointF(right, bottom), new PointF(left, bottom)))));
            contours.put(FaceContour.NOSE_BRIDGE, new FaceContour(new ArrayList<>(Arrays.asList(new PointF(centre, top),
                    new PointF(centre, bottom)))));
        }
        faces.add(new Face(contours));
        return faces;
    }
}
