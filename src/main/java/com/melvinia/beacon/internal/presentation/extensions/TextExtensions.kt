/*
 * Parses HTML strings into styled text and supplies small text and intent helpers for views.
 */
package com.melvinia.beacon.internal.presentation.extensions

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.SpannableStringBuilder
import androidx.core.text.HtmlCompat

/**
 * Legacy mode separates block elements with blank lines.
 */
fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** Block elements are separated by single line breaks. */
fun String.fromHtmlCompact(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * A null intent, or one without data, gives null.
 */
internal fun Intent?.getDataUri(): Uri? = this?.data

internal fun String.toSpannableStringBuilder() = SpannableStringBuilder(this)

/** An ISO-8601 instant as a medium date and short time in this device's zone and locale. */
internal fun String.formatForConversationTitle(): String = java.time.format.DateTimeFormatter
    .ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT)
    .format(java.time.Instant.parse(this).atZone(java.time.ZoneId.systemDefault()))
