/*
 * Orders sizes by pixel area, multiplying in long so that large dimensions do not overflow int.
 */
package com.welnoria.app.cv.utils;

import android.util.Size;

import java.util.Comparator;

public class CompareSizesByArea implements Comparator<Size> {

    @Override
    public int compare(Size lhs, Size rhs) {
        return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                (long) rhs.getWidth() * rhs.getHeight());
    }
}
