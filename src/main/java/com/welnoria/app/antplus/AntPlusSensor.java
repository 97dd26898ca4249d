/*
 * Subclasses implement connect, subscribe and unSubscribe. They use the protected context, device
 * number, promise and both plugin callbacks directly. subscribe and unSubscribe take their own
 * promise, so the constructor's promise only carries the access answer.
 */
package com.welnoria.app.antplus;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/**
 * An ANT+ device reached by its device number. connect asks the plugin for access; the answer settles the promise
 * given at construction and, on success, sets pcc. pcc is null again once the device is lost.
 */
public abstract class AntPlusSensor<T extends AntPluginPcc> {
    protected Context context;
    protected Promise promise;
    protected int id;
    protected ReactApplicationContext reactContext;
    /**
     * Set only by a successful access answer and cleared on DEAD, so null means there is no usable
     * plugin connection.
     */
    protected T pcc;
    protected PccReleaseHandle<T> pccReleaseHandle;

    protected AntPluginPcc.IPluginAccessResultReceiver<T> accessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<T>() {
                @Override
                public void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    if (resultCode == RequestAccessResult.SUCCESS) {
                        pcc = result;
                        promise.resolve(true);
                    } else {
                        // The code and the message are both the result code's toString text.
                        promise.reject(resultCode.toString(), resultCode.toString());
                    }
                }
            };

    protected AntPluginPcc.IDeviceStateChangeReceiver deviceStateChangeReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(DeviceState newDeviceState) {
                    if (newDeviceState == DeviceState.DEAD) {
                        // Only DEAD clears pcc; every other state leaves it as it was.
                        pcc = null;
                    }
                }
            };

    /**
     * Stores its arguments and nothing else; nothing reaches the plugin until connect.
     */
    public AntPlusSensor(Context context, Promise promise, int id, ReactApplicationContext reactContext) {
        this.context = context;
        this.promise = promise;
        this.id = id;
        this.reactContext = reactContext;
    }

    public abstract void subscribe(Promise promise, ReactContext reactContext);

    public abstract void unSubscribe(Promise promise);

    public abstract void connect();
}
