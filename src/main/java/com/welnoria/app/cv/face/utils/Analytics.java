/*
 * Holds one analytics sample (condition pairs, a light intensity, face boundaries and a
 * timestamp), stored as the constructor gets them. A static helper averages any list of Numbers as
 * doubles.
 */
package com.welnoria.app.cv.face.utils;

import java.util.List;

public class Analytics {

    ConditionsPairs conditions;
    Double lightIntensity;
    FaceBoundaries faceBoundaries;
    Long timestamp;

    public Analytics(ConditionsPairs conditions, Double lightIntensity, FaceBoundaries faceBoundaries, Long timestamp) {
        this.conditions = conditions;
        this.lightIntensity = lightIntensity;
        this.faceBoundaries = faceBoundaries;
        this.timestamp = timestamp;
    }

    /**
     * Every element is summed, the Float face bounds included. An empty list divides 0 by 0 and returns NaN
     * rather than throwing.
     */
    public static double mean(List<? extends Number> values) {
        double sum = 0;
        for (int i = 0; i < values.size(); i++) {
            Number element = values.get(i);
            // Integer and Double get explicit casts. Any other Number, such as Float or Long,
            // falls back to doubleValue, so every branch adds the element's value as a double.
            if (element instanceof Integer) {
                sum += new Double(((Integer) element));
            } else if (element instanceof Double) {
                sum += (Double) element;
            } else {
                sum += element.doubleValue();
            }
        }
        return sum / values.size();
    }

}
