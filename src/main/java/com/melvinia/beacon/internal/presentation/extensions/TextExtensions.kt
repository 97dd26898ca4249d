package com.melvinia.beacon.internal.presentation.extensions

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.SpannableStringBuilder
import androidx.core.text.HtmlCompat

fun String.fromHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/** Block elements are separated by single line breaks. */
fun String.fromHtmlCompact(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

internal fun Intent?.getDataUri(): Uri? = this?.data

internal fun String.toSpannableStringBuilder() = SpannableStringBuilder(this)
