/* Stand-in for the ANT+ plugin library (not served; the ANT radio and the plugin apps are a device): only the members the app calls. */
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    /**
     * The library has many more results.
     */
    SUCCESS, USER_CANCELLED, SEARCH_TIMEOUT
}
