/* Stand-in for the ANT+ plugin library (not served; the ANT radio and the plugin apps are a device): only the members the app calls. */
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class MultiDeviceSearch {
    public static class MultiDeviceSearchResult {
        public final int resultID;
        private final String displayName;
        private final int antDeviceNumber;
        private final DeviceType antDeviceType;
        private final boolean alreadyConnected;

        public MultiDeviceSearchResult(int resultID, String displayName, int antDeviceNumber, DeviceType antDeviceType, boolean alreadyConnected) {
            this.resultID = resultID;
            this.displayName = displayName;
            this.antDeviceNumber = antDeviceNumber;
            this.antDeviceType = antDeviceType;
            this.alreadyConnected = alreadyConnected;
        }

        public boolean isAlreadyConnected() {
            return alreadyConnected;
        }

        public String getDeviceDisplayName() {
            return displayName;
        }

        public int getAntDeviceNumber() {
            return antDeviceNumber;
        }

        public DeviceType getAntDeviceType() {
            return antDeviceType;
        }
    }
}
