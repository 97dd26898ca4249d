/*
 * Reports a fixed SDK version name through the application information interface.
 */
package com.melvinia.beacon.internal.core.util

class BeaconSDKApplicationInformation : ApplicationInformation {
    override fun versionName(): String = "2.1.2"
}
