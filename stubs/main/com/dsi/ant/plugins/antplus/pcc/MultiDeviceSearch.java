/* Stand-in for the ANT+ plugin library's device search (not served; the ANT radio is a device). The search that runs
 * is `open`; whoever plays the radio reports to it the devices it hears and the search's end. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.EnumSet;

public class MultiDeviceSearch {
    public static MultiDeviceSearch open;
    private final SearchCallbacks callbacks;
    private int results;

    /**
     * Context, types and the RSSI callback are ignored, and onSearchStarted is never called,
     * unlike the library's search.
     */
    public MultiDeviceSearch(Context context, EnumSet<DeviceType> deviceTypes, SearchCallbacks callbacks, RssiCallback rssiCallback) {
        this.callbacks = callbacks;
        open = this;
    }

    /** The radio hears a device; each gets the next result id. */
    public void deviceFound(String displayName, int antDeviceNumber, DeviceType type, boolean alreadyConnected) {
        callbacks.onDeviceFound(new com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult(
                results++, displayName, antDeviceNumber, type, alreadyConnected));
    }

    /** The search ends on its own, for the reason given. */
    public void stopped(RequestAccessResult reason) {
        open = null;
        callbacks.onSearchStopped(reason);
    }

    public void close() {
        if (open == this) open = null;
    }

    public interface SearchCallbacks {
        void onDeviceFound(com.dsi.ant.plugins.antplus.pccbase.MultiDeviceSearch.MultiDeviceSearchResult device);

        void onSearchStopped(RequestAccessResult reason);

        void onSearchStarted(RssiSupport supportsRssi);
    }

    public interface RssiCallback {
        void onRssiUpdate(int resultId, int rssi);
    }

    public enum RssiSupport {
    }
}
