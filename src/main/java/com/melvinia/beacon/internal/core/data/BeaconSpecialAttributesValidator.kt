/*
 * Checks three profile attributes and returns one Boolean per attribute in a
 * BeaconSpecialAttributesCheckResult. Company and job title only need a length of at most 60. The
 * avatar must be at most 200 characters and also pass the injected URL validator. Each failing
 * value is logged at debug level.
 */
package com.melvinia.beacon.internal.core.data

import com.melvinia.beacon.internal.core.model.BeaconSpecialAttributesCheckResult
import com.melvinia.beacon.internal.core.util.ValidatesUrlContract
import timber.log.Timber

internal class BeaconSpecialAttributesValidator(
  private val urlValidator: ValidatesUrlContract
) {

  fun validateAttributes(
    company: String,
    jobTitle: String,
    avatar: String
  ): BeaconSpecialAttributesCheckResult {
    return BeaconSpecialAttributesCheckResult(
        validateFieldAttribute(company),
        validateFieldAttribute(jobTitle),
        validateUrlAttribute(avatar)
    )
  }

  private fun validateFieldAttribute(value: String): Boolean {
    // The limit is inclusive: 60 characters passes and 61 fails.
    return if (value.length <= SPECIAL_ATTRIBUTES_MAX_FIELD) {
      true
    } else {
      logError(value)
      false
    }
  }

  private fun validateUrlAttribute(url: String): Boolean {
    // The length check runs first, so a 201-character URL never reaches isUrlValid.
    return if (url.length <= SPECIAL_ATTRIBUTES_MAX_URL && urlValidator.isUrlValid(url)) {
      true
    } else {
      logError(url)
      false
    }
  }

  private fun logError(value: String) {
    Timber.d("Special attribute with value: $value removed as it failed validation")
  }

  companion object {
    private const val SPECIAL_ATTRIBUTES_MAX_FIELD = 60
    private const val SPECIAL_ATTRIBUTES_MAX_URL = 200
  }
}
