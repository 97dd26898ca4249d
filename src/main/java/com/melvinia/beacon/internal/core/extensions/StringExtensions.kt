/*
 * Validates email syntax with Apache Commons, rejecting local hostnames but accepting bare
 * top-level domains.
 */
package com.melvinia.beacon.internal.core.extensions

import org.apache.commons.validator.routines.EmailValidator

internal fun String.isValidEmail(): Boolean {
    val emailValidator: EmailValidator = EmailValidator.getInstance(false, true)
    return emailValidator.isValid(this)
}
