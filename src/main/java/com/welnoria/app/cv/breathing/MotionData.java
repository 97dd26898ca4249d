/*
 * Holds one sensor reading: the sensor timestamp, the wall-clock time in milliseconds, a copy of
 * the values and the accuracy, with every field marked for Gson serialization.
 */
package com.welnoria.app.cv.breathing;

import com.google.gson.annotations.Expose;

class MotionData {
    @Expose(serialize = true)
    long timestamp;
    @Expose(serialize = true)
    long epochTime;
    @Expose(serialize = true)
    float[] values;
    @Expose(serialize = true)
    int accuracy;

    public MotionData(long timestamp, long epochTime, float[] values, int accuracy) {
        this.timestamp = timestamp;
        this.epochTime = epochTime;
        this.values = values;
        this.accuracy = accuracy;
    }
}
