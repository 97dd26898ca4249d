/*
 * JavaScript reaches this module as AntPlus. search and close go to the one SensorSearch made at
 * construction. connect builds an HRSensor for a device number, stores it and connects it. Later
 * subscribe and unSubscribe calls find that sensor again by the same number.
 */
package com.welnoria.app.antplus;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

/** Hands the heart-rate search and the heart-rate sensors, by ANT device number, to JS. */
public class AntPlusModule extends ReactContextBaseJavaModule {
    private final SensorSearch sensorSearch;
    /**
     * Keyed by ANT device number; each entry holds the sensor from the latest connect for that
     * number.
     */
    private final Map<Integer, HRSensor> sensors = new HashMap<>();

    public AntPlusModule(ReactApplicationContext reactContext) {
        super(reactContext);
        sensorSearch = new SensorSearch(reactContext);
    }

    @Override
    public String getName() {
        return "AntPlus";
    }

    @ReactMethod
    public void search(Promise promise) {
        sensorSearch.search(getReactApplicationContext(), promise);
    }

    @ReactMethod
    public void close(Promise promise) {
        sensorSearch.close(promise);
    }

    @ReactMethod
    public void connect(int deviceNumber, Promise promise) {
        HRSensor sensor = new HRSensor(getReactApplicationContext(), promise, deviceNumber, getReactApplicationContext());
        // A second connect for the same number replaces the entry, so later calls reach the newest
        // sensor.
        sensors.put(deviceNumber, sensor);
        sensor.connect();
    }

    @ReactMethod
    public void subscribe(int deviceNumber, Promise promise) {
        sensor(deviceNumber).subscribe(promise, getReactApplicationContext());
    }

    @ReactMethod
    public void unSubscribe(int deviceNumber, Promise promise) {
        sensor(deviceNumber).unSubscribe(promise);
    }

    /** A device never connected gets a sensor without access, which rejects NOT_CONNECTED. */
    private HRSensor sensor(int deviceNumber) {
        HRSensor sensor = sensors.get(deviceNumber);
        // The fallback sensor gets a null promise and is never stored, so each call for an unknown
        // number builds a new one.
        return sensor != null ? sensor : new HRSensor(getReactApplicationContext(), null, deviceNumber, getReactApplicationContext());
    }
}
