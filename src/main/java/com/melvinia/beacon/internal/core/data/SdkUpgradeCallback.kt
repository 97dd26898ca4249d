/*
 * Contract for work that onUpgrade performs on the given BeaconDatastore.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.BeaconDatastore

internal interface SdkUpgradeCallback {

  fun onUpgrade(datastore: BeaconDatastore)
}
