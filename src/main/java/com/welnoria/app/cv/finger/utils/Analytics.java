/*
 * Holds two flag-plus-list pairs and offers a static average over numeric lists.
 */
package com.welnoria.app.cv.finger.utils;

import android.util.Pair;

import java.util.List;

public class Analytics {
    Pair<Boolean, List<Double>> fingerBrightPair;
    Pair<Boolean, List<LensPairs>> lensCoveredPair;

    public Analytics(Pair<Boolean, List<Double>> fingerBrightPair, Pair<Boolean, List<LensPairs>> lensCoveredPair) {
        this.fingerBrightPair = fingerBrightPair;
        this.lensCoveredPair = lensCoveredPair;
    }

    /**
     * Sums only Integer and Double elements but divides by the full list size, so other Number
     * types count as zero: [2, 4.0, 3L] gives 6 / 3 = 2.0. An empty list yields NaN from 0.0 / 0.
     */
    public static double mean(List<? extends Number> array)
    {
        double result = 0;
        for (int i = 0; i < array.size(); i++) {
            Number value = array.get(i);
            if(value instanceof Integer) {
                result += new Double((Integer) value);
                continue;
            }
            else if(value instanceof Double) {
                result += (Double) value;
                continue;
            }
            else
                continue;
        }
        return result / array.size();
    }
}
