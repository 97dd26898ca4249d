package com.welnoria.app.cv.face.utils;

import java.util.List;

public class Analytics {

    ConditionsPairs conditions;
    Double lightIntensity;
    FaceBoundaries FL;
    Long timestamp;

    public Analytics(ConditionsPairs conditions, Double lightIntensity, FaceBoundaries FL, Long timestamp) {
        this.conditions = conditions;
        this.lightIntensity = lightIntensity;
        this.FL = FL;
        this.timestamp = timestamp;
    }

    /**
     * Every element is summed, the Float face bounds included. An empty list divides 0 by 0 and returns NaN
     * rather than throwing.
     */
    public static double mean(List<? extends Number> m) {
        double sum = 0;
        for (int i = 0; i < m.size(); i++) {
            Number elementAt0 = m.get(i);
            if (elementAt0 instanceof Integer) {
                sum += new Double(((Integer) elementAt0));
            } else if (elementAt0 instanceof Double) {
                sum += (Double) elementAt0;
            } else {
                sum += elementAt0.doubleValue();
            }
        }
        return sum / m.size();
    }

}
