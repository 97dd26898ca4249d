/*
 * Calls onUpgrade only when newVersion.compareTo(oldVersion) returns 1; equal or older versions do
 * nothing.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.SdkVersion

internal object SdkVersionChecker {

  operator fun invoke(oldVersion: SdkVersion, newVersion: SdkVersion, onUpgrade: () -> Unit) {
    if (newVersion.compareTo(oldVersion) == 1) {
      onUpgrade.invoke()
    }
  }
}
