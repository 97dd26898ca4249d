/*
 * Callback that receives the faces found by an ML Kit detection pass.
 */
package com.welnoria.app.cv.face.utils;

import com.google.mlkit.vision.face.Face;

import java.util.List;

public interface FaceDetectorHandler {
    void onSuccess(List<Face> faces);
}
