/* Stand-in for ML Kit's Face (ML Kit is not served): the contours the detector stand-in found; null for any other type. */
package com.google.mlkit.vision.face;

import android.util.SparseArray;

public class Face {
    private final SparseArray<FaceContour> contours;

    Face(SparseArray<FaceContour> contours) {
        this.contours = contours;
    }

    public FaceContour getContour(int contourType) {
        return contours.get(contourType);
    }
}
