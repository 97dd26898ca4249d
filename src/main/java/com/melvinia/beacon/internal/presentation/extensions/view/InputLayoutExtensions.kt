/*
 * Renders HTML in text views and styles Material input fields. initialState sets the normal look
 * and showError(true) the error look; showError(false) and resetIfNotEmpty go back through
 * initialState. Both looks build their stroke colours with createStateColorList, whose first entry
 * takes the focused colour.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.util.LinkifyCompat
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.widget.GlideImageGetter
import com.melvinia.beacon.internal.presentation.extensions.HtmlListTagHandler
import com.melvinia.beacon.ui.R

/**
 * Order matters because the first matching state set wins, so focused must come before the empty
 * fallback set that covers every other state.
 */
private fun createStateColorList(activationColor: Int, activationNotFocusedColor: Int): ColorStateList {
    // E.g. a focused field draws activationColor, and any other field, unfocused or disabled,
    // draws the second colour.
    return ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
        intArrayOf(activationColor, activationNotFocusedColor)
    )
}

/**
 * The view's current text is read as HTML and replaced with the parsed result, so it must still be
 * raw markup; a second call parses the already rendered text again.
 */
internal fun TextView.formatTextAsHtmlWithImages() {
    // Null or empty text leaves the view untouched and creates no image getter.
    if (!text.isNullOrEmpty()) {
        val imageGetter = GlideImageGetter(this)
        // List tags are rewritten only from API N up; below that the raw text is parsed unchanged.
        val cleanText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            HtmlListTagHandler.replaceHtmlListTagsWithCustomListTags(this.text.toString())
        } else {
            this.text.toString()
        }

        // Plain URLs are linked in the parsed text. Linkify drops every URLSpan first, so the HTML's
        // own links are put back after it.
        val html = SpannableString(HtmlCompat.fromHtml(cleanText, 0, imageGetter, HtmlListTagHandler()))
        // The HTML's links are saved with their offsets before Linkify runs; the offsets stay
        // valid because Linkify adds spans without changing the text.
        val htmlLinks = html.getSpans(0, html.length, URLSpan::class.java).map { Triple(it, html.getSpanStart(it), html.getSpanEnd(it)) }
        // LinkMovementMethod makes the links react to taps; with no link at all, the view's
        // movement method is left as it was.
        if (LinkifyCompat.addLinks(html, Linkify.ALL) || htmlLinks.isNotEmpty()) movementMethod = LinkMovementMethod.getInstance()
        htmlLinks.forEach { (link, start, end) -> html.setSpan(link, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        this.text = html
    }
}

/**
 * It goes through initialState with no icon, so any custom end icon is removed as well.
 */
internal fun TextInputLayout.resetIfNotEmpty(
    textValue: Editable,
    colors: AvatarColors
) {
    // Empty input leaves the current error state in place; only non-empty text clears it.
    if (textValue.isNotEmpty()) {
        this.showError(false, colors)
    }
}

/**
 * Sets the normal look: a transparent box, a stroke in activationColor when focused and in the
 * not-focused colour otherwise, and the hint and end icon in the default hint colour.
 */
internal fun TextInputLayout.initialState(
    colors: AvatarColors,
    endIconRes: Int? = null
) {
    // Passing no icon resource removes the end icon entirely.
    if (endIconRes == null) {
        endIconMode = TextInputLayout.END_ICON_NONE
    } else {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(endIconRes)
    }

    boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_transparent)

    setBoxStrokeColorStateList(
        createStateColorList(
            colors.activationColor,
            ContextCompat.getColor(context, R.color.hs_beacon_input_field_activation_not_focused)
        )
    )

    // A single-colour list gives the hint and the end icon the same colour in every state.
    val hintStateColor = ColorStateList.valueOf(
        ContextCompat.getColor(context, R.color.hs_beacon_default_hint_text)
    )

    hintTextColor = hintStateColor
    setEndIconTintList(hintStateColor)
}

internal fun TextInputLayout.applyInitialState(colors: AvatarColors) = initialState(colors)

/**
 * With true, the error icon replaces any end icon and endIconRes is ignored; it matters only when
 * clearing.
 */
internal fun TextInputLayout.showError(
    shouldShowError: Boolean,
    colors: AvatarColors,
    endIconRes: Int? = null
) {
    if (shouldShowError) {
        endIconMode = TextInputLayout.END_ICON_CUSTOM
        endIconDrawable = context.getDrawable(R.drawable.hs_beacon_ic_text_input_error)

        // The error background stays until initialState resets the box to transparent.
        boxBackgroundColor = ContextCompat.getColor(context, R.color.hs_beacon_input_field_error_bg)
        val activationErrorColor = ContextCompat.getColor(
            context,
            R.color.hs_beacon_input_field_error_activation
        )
        boxStrokeColor = activationErrorColor

        val errorStrokeColorList = createStateColorList(
            activationErrorColor,
            ContextCompat.getColor(
                context,
                R.color.hs_beacon_input_field_error_activation_not_focused
            )
        )
        setBoxStrokeColorStateList(errorStrokeColorList)

        // The hint reuses the error stroke list, so it shares the focused and unfocused error
        // colors.
        hintTextColor = errorStrokeColorList

        // Unlike the stroke, the icon tint is the same error colour whether or not the field is
        // focused.
        setEndIconTintList(ColorStateList.valueOf(activationErrorColor))
    } else {
        // Clearing the error rebuilds the normal state, so callers must pass endIconRes again or
        // the icon is removed.
        initialState(colors, endIconRes)
    }
}
