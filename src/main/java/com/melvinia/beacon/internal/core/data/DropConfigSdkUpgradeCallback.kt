/*
 * An SdkUpgradeCallback that overwrites the datastore's stored config with invalidBeacon when
 * onUpgrade is called.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.invalidBeacon
import timber.log.Timber

internal class DropConfigSdkUpgradeCallback : SdkUpgradeCallback {

  override fun onUpgrade(datastore: BeaconDatastore) {
    Timber.d("Dropping current Beacon config")
    datastore.config = invalidBeacon
  }
}
