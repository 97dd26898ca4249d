/* Stand-in for the ANT+ plugin library's heart-rate PCC (not served; the plugin app and the heart-rate strap are
 * devices). requestAccess leaves the request in `requested`; whoever plays the plugin answers it there, and plays the
 * strap's data to the subscribed receivers, stamped with the time it arrives. */
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusHeartRatePcc extends AntPluginPcc {
    public static AntPlusHeartRatePcc requested;
    private final IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessReceiver;
    private final IDeviceStateChangeReceiver stateReceiver;
    private IHeartRateDataReceiver heartRateReceiver;
    private ICalculatedRrIntervalReceiver rrIntervalReceiver;

    private AntPlusHeartRatePcc(IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessReceiver, IDeviceStateChangeReceiver stateReceiver) {
        this.accessReceiver = accessReceiver;
        this.stateReceiver = stateReceiver;
    }

    /**
     * Only records the request; context, device number and threshold are ignored, whereas the
     * library binds to the plugin and answers through the receiver later.
     */
    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context context, int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessReceiver, IDeviceStateChangeReceiver stateReceiver) {
        requested = new AntPlusHeartRatePcc(accessReceiver, stateReceiver);
        return new PccReleaseHandle<>();
    }

    /** The plugin answers the request: with this pcc on SUCCESS, with none otherwise. */
    public void answer(RequestAccessResult resultCode) {
        boolean granted = resultCode == RequestAccessResult.SUCCESS;
        accessReceiver.onResultReceived(granted ? this : null, resultCode, granted ? DeviceState.TRACKING : DeviceState.DEAD);
    }

    public void deviceState(DeviceState state) {
        stateReceiver.onDeviceStateChange(state);
    }

    public void heartRate(int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime) {
        if (heartRateReceiver != null) {
            // Flags are always empty and the data state null here, where the plugin passes a
            // DataState such as LIVE_DATA.
            heartRateReceiver.onNewHeartRateData(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class),
                    computedHeartRate, heartBeatCount, heartBeatEventTime, null);
        }
    }

    public void rrInterval(BigDecimal rrInterval) {
        if (rrIntervalReceiver != null) {
            rrIntervalReceiver.onNewCalculatedRrInterval(System.currentTimeMillis(), EnumSet.noneOf(EventFlag.class), rrInterval, null);
        }
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }

    public void subscribeCalculatedRrIntervalEvent(ICalculatedRrIntervalReceiver receiver) {
        rrIntervalReceiver = receiver;
    }

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount,
                BigDecimal heartBeatEventTime, DataState dataState);
    }

    public interface ICalculatedRrIntervalReceiver {
        void onNewCalculatedRrInterval(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal calculatedRrInterval, RrFlag rrFlag);
    }

    public enum DataState {
    }

    public enum RrFlag {
    }
}
