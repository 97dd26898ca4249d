/*
 * Collects view helpers for SDK screens. The fade and crossfade helpers run on each view's shared
 * property animator and end, whether finished or cancelled, in show, hide or invisible, so every
 * fade leaves a settled visibility and alpha. Other helpers tint views and load images with Glide,
 * show snackbars, hide the keyboard, and read intents or edit text for activities.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.presentation.common.AvatarColors
import com.melvinia.beacon.internal.presentation.common.ClickThrottler
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent

/**
 * Replaces any click listener set before; the default interval is 1000 ms.
 */
internal fun View.throttledClick(
    intervalInMillis: Long = 1000,
    action: (View) -> Unit
) {
    // A new throttler is made for each call, so throttling applies only to this listener.
    val throttler = ClickThrottler(intervalInMillis)
    val throttledListener = ThrottledClickListener(this, throttler, action)
    setOnClickListener(throttledListener)
}

internal fun View.fadeIn(
    shouldAnimate: Boolean = true,
    duration: Long? = null,
    delay: Long = 0,
    translationTop: Float = 0.0f
) {
    if (shouldAnimate) {
        // A null duration falls back to the platform short animation time.
        val resolvedDuration: Long = duration
            ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        // Alpha goes to 0 before the view becomes visible, so it does not flash at full opacity.
        alpha = 0f
        visibility = View.VISIBLE

        // With zero translationTop the view is not shifted, and the fade changes only alpha.
        if (translationTop != 0.0f) {
            // The view is shifted down first and then animated back by the same amount, so it ends
            // at its original y.
            y += translationTop
        }

        // E.g. translationTop 20 moves the view 20 px down, then the animation moves it 20 px up
        // over the same duration, after delay.
        animate()
            .alpha(1f)
            .setStartDelay(delay)
            .translationYBy(-translationTop)
            .setDuration(resolvedDuration)
            .setListener(null)
            .setListener(object : AnimatorListenerAdapter() {
                // A cancelled fade still leaves the view visible and fully opaque.
                override fun onAnimationCancel(animator: Animator) {
                    show()
                }

                override fun onAnimationEnd(animator: Animator) {
                    show()
                }
            })
    } else {
        // Without animation the view is shown at once.
        show()
    }
}

internal fun View.fadeOut(
    duration: Long? = null,
    delay: Long = 0,
    marginTop: Boolean = false
): ViewPropertyAnimator? {
    val resolvedDuration: Long = duration
        ?: context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
    // A GONE view gets no animation and null is returned, so callers must handle null.
    return when (visibility) {
        View.GONE -> null
        else -> {
            // Starting from full alpha makes a half-faded or transparent view fade out from
            // opaque; an INVISIBLE view is animated too but stays unseen.
            alpha = 1f

            // marginTop true keeps the view's layout space (INVISIBLE); otherwise it becomes GONE.
            val hideAction = when (marginTop) {
                true -> { -> invisible() }
                else -> { -> hide() }
            }

            // The view is hidden on both end and cancel, so an interrupted fade-out still hides
            // it.
            animate()
                .setStartDelay(delay)
                .alpha(0f)
                .setDuration(resolvedDuration)
                .setListener(
                    object : AnimatorListenerAdapter() {
                        override fun onAnimationCancel(animator: Animator) {
                            hideAction.invoke()
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            hideAction.invoke()
                        }
                    })
        }
    }
}

/**
 * Weights sum to 790, so white gives rint(201.45) = 201 and returns false, while black gives 0 and
 * returns true.
 */
internal fun isDarkColor(color: Int): Boolean {
    // Mid grey 128,128,128 gives rint(101.12) = 101, which is below 138, so it counts as dark;
    // alpha is ignored.
    val weightedSum =
        Math.rint((Color.red(color) * 219.0 + Color.green(color) * 522.0 + Color.blue(color) * 49.0) / 1000.0)

    return weightedSum < 138
}

/**
 * Fades this view in and hiding out together, using the platform's short animation time and the
 * same delay.
 */
internal fun View.crossfade(
    hiding: View,
    shouldAnimate: Boolean,
    delay: Long
) {
    val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    // This view starts transparent and VISIBLE, as in fadeIn.
    alpha = 0f
    visibility = View.VISIBLE

    // setListener(null) drops any listener an earlier fade left on this view's shared animator, so
    // no stale hide runs when this fade ends.
    animate()
        .alpha(1f)
        .setStartDelay(delay)
        .setDuration(duration)
        .setListener(null)

    // Both paths fade out; the flag only decides whether the hidden view keeps its space.
    val hideAction = when (shouldAnimate) {
        true -> { -> hiding.invisible() }
        else -> { -> hiding.hide() }
    }

    hiding.animate()
        .alpha(0f)
        .setStartDelay(delay)
        .setDuration(duration)
        .setListener(
            object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animator: Animator) {
                    hideAction.invoke()
                }

                override fun onAnimationEnd(animator: Animator) {
                    hideAction.invoke()
                }
            })
}

internal fun View.changeMarginTop(topMargin: Int) {
    // Throws unless layoutParams are RecyclerView.LayoutParams; the left, right and bottom margins
    // are reset to 0.
    val params = layoutParams as RecyclerView.LayoutParams

    params.setMargins(0, topMargin, 0, 0)

    // Assigning the params back makes the view lay itself out again.
    layoutParams = params
}

internal fun dipToPx(dp: Int): Int {
    // Uses system density and truncates, e.g. 3dp at 1.5 density gives 4.5, which becomes 4.
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.invisible() {
    visibility = View.INVISIBLE
}

internal fun View.opaque() {
    alpha = 1f
}

/**
 * false gives GONE, so the view also gives up its layout space.
 */
internal fun View.show(shouldShow: Boolean) {
    if (shouldShow) {
        show()
    } else {
        hide()
    }
}

internal fun View.show() {
    visibility = View.VISIBLE
    // Resetting alpha makes a view left mid-fade fully visible.
    opaque()
}

/**
 * Hides the keyboard open for this view's window; the view needs to be attached to have a window
 * token.
 */
internal fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Snackbar.make needs this view inside a view hierarchy to find a parent for the bar; the length
 * defaults to LENGTH_LONG.
 */
internal fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG){
    Snackbar.make(this, message, length).show()
}


internal fun View.showOpaque() = show()

internal fun View.showSnackbar(message: String) = snack(message)

/**
 * Glide.with(this) ties the request to this view's host lifecycle; results go to target, not
 * straight into the view.
 */
internal fun ImageView.loadImage(url: String?, target: Target<Drawable>) {
    Glide.with(this).load(url).into(target)
}

/**
 * Tints with the theme's primary colour, or with its icon colour when usePrimaryColor is false.
 */
internal fun ImageView.tint(colors: AvatarColors, usePrimaryColor: Boolean) =
    setColorFilter(if (usePrimaryColor) colors.primaryColor else colors.iconColor)

/**
 * The tint is a colour filter, so it replaces the icon's own colours over its opaque parts.
 */
internal fun ImageView.loadIcon(@DrawableRes iconRes: Int, @ColorInt tint: Int) {
    setImageResource(iconRes)
    setColorFilter(tint)
}

/** For text over the theme's primary colour, in its icon colour. */
internal fun TextView.applyTextColor(colors: AvatarColors) = setTextColor(colors.iconColor)

internal fun Activity.closeActivity() = finish()

/**
 * Asks the keyboard-visibility library whether the soft keyboard is showing for this activity.
 */
internal fun Activity.isKeyboardShown(): Boolean = KeyboardVisibilityEvent.isKeyboardVisible(this)

/** Opens the file in an app that can view it. */
internal fun Activity.attachUri(uri: Uri) =
    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))

/**
 * Falls back to the decor view when nothing has focus, so there is still a view with a window
 * token to pass on.
 */
internal fun Activity.hideSoftKeyboard() = (currentFocus ?: window.decorView).hideKeyboard()

/**
 * A missing extra reads as an empty string.
 */
internal fun Activity.readStringExtra(key: String): String = intent.getStringExtra(key).orEmpty()

/**
 * Moves the cursor to the end of the new text.
 */
internal fun EditText.replaceText(text: String) {
    setText(text)
    setSelection(text.length)
}

/** Calls onChange after each change of the text; returns the watcher so it can be removed. */
internal fun EditText.watchText(onChange: () -> Unit): TextWatcher = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    // Only the finished change is reported, and onChange gets no text, so callers read the field
    // themselves.
    override fun afterTextChanged(s: Editable?) = onChange()
}.also { addTextChangedListener(it) }
