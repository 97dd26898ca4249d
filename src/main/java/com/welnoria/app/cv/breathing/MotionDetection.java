/*
 * Records accelerometer and gyroscope readings into two public lists while a capture runs.
 * onMotionCaptureStart ends any earlier capture, clears both lists and registers one listener for
 * the default sensor of each type at the normal rate. onMotionCaptureEnd unregisters that
 * listener. The lists are marked for Gson serialization, while the context, sensor manager and
 * listener are marked to be left out.
 */
package com.welnoria.app.cv.breathing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.facebook.react.uimanager.ThemedReactContext;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class MotionDetection {
    @Expose(serialize = true)
    public ArrayList<MotionData> accelerometerData;
    @Expose(serialize = true)
    public ArrayList<MotionData> gyroData;

    @Expose(serialize = false)
    private ThemedReactContext reactContext;
    @Expose(serialize = false)
    private SensorManager mSensorManager;
    @Expose(serialize = false)
    private SensorEventListener mSensorListener;

    public MotionDetection(ThemedReactContext reactContext) {
        this.reactContext = reactContext;

        accelerometerData = new ArrayList<MotionData>();
        gyroData = new ArrayList<MotionData>();

        // The sensor manager is fetched once and reused by every start and end.
        mSensorManager = (SensorManager) this.reactContext.getSystemService(Context.SENSOR_SERVICE);
    }

    public void onMotionCaptureStart() {
        // Ending first means a restart never leaves an older listener registered next to the new
        // one.
        onMotionCaptureEnd();
        // Sensor records
        accelerometerData.clear();
        gyroData.clear();
        mSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                Sensor sensor = sensorEvent.sensor;
                // Wall-clock time is stored next to the sensor's own timestamp, which uses a
                // different clock.
                long epochTime = System.currentTimeMillis();
                // One listener serves both sensors, so events are routed by sensor type. Other
                // types are ignored.
                // The framework reuses the event and its values array, so each reading keeps a copy.
                if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerData.add(new MotionData(sensorEvent.timestamp, epochTime,
                            sensorEvent.values.clone(), sensorEvent.accuracy));
                } else {
                    if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                        gyroData.add(new MotionData(sensorEvent.timestamp, epochTime,
                                sensorEvent.values.clone(), sensorEvent.accuracy));
                    }
                }
            }

            @Override
            public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
            }
        };
        // Both sensors share the single listener, whose onSensorChanged sorts events by type.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
                , SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
                , SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void onMotionCaptureEnd() {
        mSensorManager.unregisterListener(mSensorListener);
        // Nulling the field lets a later start call end safely before registering again.
        mSensorListener = null;
    }
}
