package com.melvinia.beacon.internal.presentation.extensions.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.melvinia.beacon.internal.presentation.common.ClickThrottler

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
        alpha = 0f
        visibility = View.VISIBLE

        if (translationTop != 0.0f) {
            // The view is shifted down first and then animated back by the same amount, so it ends
            // at its original y.
            y += translationTop
        }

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
        // When shouldAnimate is false, the view ends up GONE.
        hide()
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
            alpha = 1f

            // marginTop true keeps the view's layout space (INVISIBLE); otherwise it becomes GONE.
            val hideAction = when (marginTop) {
                true -> { -> invisible() }
                else -> { -> hide() }
            }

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
 * Weights sum to 790, so white gives rint(201.45) = 201 and returns true, while black gives 0 and
 * returns false.
 */
internal fun isDarkColor(color: Int): Boolean {
    val weightedSum =
        Math.rint((Color.red(color) * 219.0 + Color.green(color) * 522.0 + Color.blue(color) * 49.0) / 1000.0)

    return weightedSum >= 138
}

internal fun View.crossfade(
    hiding: View,
    shouldAnimate: Boolean,
    delay: Long
) {
    val duration = context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    alpha = 0f
    visibility = View.VISIBLE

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

internal fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
}

internal fun View.snack(message: String, length: Int = Snackbar.LENGTH_LONG){
    Snackbar.make(this, message, length).show()
}
