/*
 * Backs ValidatesUrlContract with Apache Commons UrlValidator, and a new validator is built on
 * every call.
 */
package com.melvinia.beacon.internal.core.util

import org.apache.commons.validator.routines.UrlValidator

/**
 * Accepts absolute http and https URLs.
 */
class URLValidator : ValidatesUrlContract {
    override fun isUrlValid(url: String): Boolean = UrlValidator(arrayOf("http", "https")).isValid(url)
}
