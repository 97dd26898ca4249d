package com.welnoria.app.antplus;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.MultiDeviceSearch;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Searches for ANT+ heart-rate devices only. One search runs at a time, and mSearch is non-null
 * while it does.
 */
public class SensorSearch {
    MultiDeviceSearch mSearch;
    Context mContext;
    EnumSet<DeviceType> devices;
     Promise cbPromise;
    ReactApplicationContext mReactContext;
    /**
     * Counts onSearchStopped calls since the last search call, so only the first stop rejects the
     * promise.
     */
    int callbacks = 0;

    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }

    public class MultiDeviceSearchResultWithRSSI
    {
        public com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult mDevice;
        public int mRSSI = Integer.MIN_VALUE; // Set to min value as default until we get a search callback
    };

    ArrayList<MultiDeviceSearchResultWithRSSI> mFoundDevices = new ArrayList<MultiDeviceSearchResultWithRSSI>();

    private MultiDeviceSearch.SearchCallbacks mCallback = new MultiDeviceSearch.SearchCallbacks() {

        public void onDeviceFound(
                com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult device) {
            MultiDeviceSearchResultWithRSSI foundDevice = new MultiDeviceSearchResultWithRSSI();
            foundDevice.mDevice = device;
            // Devices that are already connected are neither listed nor reported.
            if (!device.isAlreadyConnected()) {
                mFoundDevices.add(foundDevice);
                // The search promise is resolved with the name, ANT device number and device type
                // of an unconnected device.
                cbPromise.resolve(multiDeviceSearchResultToMap(foundDevice));
            }
        }

        public void onSearchStopped(RequestAccessResult reason) {
            // Only the first stop after search rejects, with the RequestAccessResult as the
            // message.
            if (callbacks == 0) {
                cbPromise.reject("SEARCH_STOPPED", reason.toString());
            }
            callbacks++;
            // Clearing mSearch lets the next search call start a new search.
            mSearch = null;
        }

        public void onSearchStarted(MultiDeviceSearch.RssiSupport supportsRssi) {
        }
    };

    private MultiDeviceSearch.RssiCallback mRssiCallback = new MultiDeviceSearch.RssiCallback() {
        // RSSI updates are matched to found devices by resultID. Updates for results not in the
        // list are ignored.
        public void onRssiUpdate(int resultId, int rssi) {
            for (MultiDeviceSearchResultWithRSSI foundDevice : mFoundDevices) {
                if (foundDevice.mDevice.resultID == resultId) {
                    foundDevice.mRSSI = rssi;
                    return;
                }
            }
        }
    };

    public SensorSearch(Context context) {
        this.mContext = context;
        this.devices = EnumSet.noneOf(DeviceType.class);
        this.devices.add(DeviceType.HEARTRATE);
    }

    public void search(ReactApplicationContext reactContext, Promise promise) {
        this.mReactContext = reactContext;
        // Reset so that the next stop can reject this call's promise.
        callbacks = 0;
        if (mSearch == null) {
            this.cbPromise = promise;
            mSearch = new MultiDeviceSearch(this.mContext, devices, mCallback, mRssiCallback);
        } else {
            // A second search while one is running is rejected. The running search keeps its own
            // promise.
            promise.reject("SEARCH_IN_PROGRESS", "search in progress");
        }
    }

    public void close(Promise promise) {
        if (mSearch != null) {
            mSearch.close();
            mSearch = null;
            // Found devices and their RSSI values are dropped together with the search.
            mFoundDevices.clear();
            promise.resolve(true);
        } else {
            promise.reject("SEARCH_NOT_STARTED", "search not started");
        }
    }

    private WritableMap multiDeviceSearchResultToMap(MultiDeviceSearchResultWithRSSI result) {
        WritableMap map = new WritableNativeMap();
        map.putString("name", result.mDevice.getDeviceDisplayName());
        // The device number and the type's int value are sent as strings under "address" and
        // "service".
        map.putString("address", Integer.toString(result.mDevice.getAntDeviceNumber()));
        map.putString("service", Integer.toString(result.mDevice.getAntDeviceType().getIntValue()));
        return map;
    }
}
