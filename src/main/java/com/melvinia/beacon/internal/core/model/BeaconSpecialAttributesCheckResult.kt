/*
 * Carries three validity flags, set once in the constructor and read only through the getters.
 */
package com.melvinia.beacon.internal.core.model

class BeaconSpecialAttributesCheckResult(
    private val companyValid: Boolean,
    private val jobTitleValid: Boolean,
    private val avatarURLValid: Boolean
) {
    fun isCompanyValid() = companyValid
    fun isJobTitleValid() = jobTitleValid
    fun isAvatarURLValid() = avatarURLValid
}
