/*
 * Wraps an ANT+ heart-rate plugin connection and forwards its readings to JavaScript as device
 * events. connect asks the plugin for access with the base class's result and state receivers and
 * keeps the returned release handle. subscribe and unSubscribe both need pcc to be set and reject
 * with NOT_CONNECTED when it is null. subscribe registers two receivers, one for heart-rate data
 * and one for calculated RR intervals. Each receiver copies a reading into a bridge map and emits
 * it as HeartRateDataEvent or RrIntervalEvent.
 */
package com.welnoria.app.antplus;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.math.BigDecimal;
import java.util.EnumSet;

import javax.annotation.Nullable;

public class HRSensor extends AntPlusSensor<AntPlusHeartRatePcc>{
    public HRSensor(Context context, Promise promise, int id, ReactApplicationContext reactContext) {
        super(context, promise, id, reactContext);
    }

    @Override
    public void subscribe(Promise promise, ReactContext reactContext){
        // The check comes before any plugin call, so an unconnected sensor settles the promise
        // once and subscribes nothing.
        if(this.pcc == null) {
            promise.reject("NOT_CONNECTED", "not_connected");
            return;
        }

        // The callback captures the reactContext passed to this subscribe call and uses it for
        // every later event.
        this.pcc.subscribeHeartRateDataEvent(
                new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                    @Override
                    public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                   final int computedHeartRate, final long heartBeatCount,
                                                   final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState)
                    {
                        WritableMap params = Arguments.createMap();
                        params.putInt("computedHeartRate", computedHeartRate);
                        // The bridge map offers putInt and putDouble but no long, so the cast
                        // keeps only the low 32 bits of the count.
                        params.putInt("heartBeatCount", (int) heartBeatCount);
                        // The BigDecimal event time is flattened to a double because the bridge
                        // map has no decimal type.
                        params.putDouble("heartBeatEventTime", heartBeatEventTime.doubleValue());
                        params.putDouble("estTimestamp", estTimestamp);
                        sendEvent(reactContext, "HeartRateDataEvent", params);
                    }
                });

        this.pcc.subscribeCalculatedRrIntervalEvent(
                new AntPlusHeartRatePcc.ICalculatedRrIntervalReceiver(){
                    @Override
                    public void onNewCalculatedRrInterval(final long estTimestamp, final EnumSet<EventFlag> eventFlags,
                                                          final BigDecimal calculatedRrInterval, AntPlusHeartRatePcc.RrFlag rrFlag)
                    {
                        WritableMap params = Arguments.createMap();
                        params.putDouble("rrInterval", calculatedRrInterval.doubleValue());
                        params.putDouble("estTimestamp", estTimestamp);
                        sendEvent(reactContext, "RrIntervalEvent", params);
                    }
        });

        // The promise resolves only after both receivers are registered.
        promise.resolve(true);
    }

    @Override
    public void unSubscribe(Promise promise) {
        if(this.pcc == null) {
            promise.reject("NOT_CONNECTED", "not_connected");
            return;
        }

        // Both subscriptions set in subscribe are given null here, so the two stay paired.
        this.pcc.subscribeHeartRateDataEvent(null);
        this.pcc.subscribeCalculatedRrIntervalEvent(null);
        promise.resolve(true);
    }

    @Override
    public void connect() {
        // The id given to the constructor selects which device to connect to.
        pccReleaseHandle = AntPlusHeartRatePcc.requestAccess(context, id, 0,
                this.accessResultReceiver, this.deviceStateChangeReceiver);
    }

    /**
     * Events go through React Native's device event emitter, and params may be null.
     */
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }
}
