/*
 * Holds camera helpers: a rotation-to-degrees table and two selectors that pick a size from the
 * sizes a camera reports.
 */
package com.welnoria.app.cv.utils;

import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CVUtils {

    /**
     * Maps each Surface rotation constant to a degree value: 0→90, 90→0, 180→270, 270→180.
     */
    public static SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private static final String TAG = "CVUtils";
    /**
     * Keeps sizes within the max bounds whose height equals width*h/w in integer math. Example
     * with 4:3 and max 1920x1080: 1280x960 passes (1280*3/4=960) and 1920x1080 fails (1440≠1080).
     * Returns the smallest passing size that covers the view, otherwise the largest smaller one,
     * otherwise choices[0].
     */
    public static Size chooseOptimaPreviewSize(Size[] choices,
                                    int textureViewWidth, int textureViewHeight,
                                    int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.getWidth();
        int h = aspectRatio.getHeight();

        for (Size choice : choices) {
            if (choice.getWidth() <= maxWidth && choice.getHeight() <= maxHeight
                    && choice.getHeight() == choice.getWidth() * h / w) {
                if (choice.getWidth() >= textureViewWidth &&
                        choice.getHeight() >= textureViewHeight) {
                    bigEnough.add(choice);
                } else {
                    notBigEnough.add(choice);
                }
            }
        }

        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        } else if (notBigEnough.size() > 0) {
            return Collections.max(notBigEnough, new CompareSizesByArea());
        } else {
            Log.e(TAG, "Couldn't find any suitable preview size");
            return choices[0];
        }
    }
    /**
     * Returns the first size, in array order, whose area is at most 921,600 pixels, which is not
     * always the largest such size. If none fits, returns choices[0].
     */
    public static Size getOptimalImageCheckingSize(Size[] choices) {
        int maxCheckingResolution = 1280 * 720; // 1MP
        for (Size choice: choices) {
            if (choice.getWidth() * choice.getHeight() <= maxCheckingResolution) {
                return choice;
            }
        }
        return choices[0];
    }


}
