/*
 * Routes each click through a ClickThrottler as an action object that, when invoked, calls
 * nextAction.
 */
package com.melvinia.beacon.internal.presentation.extensions.view

import android.view.View
import com.melvinia.beacon.internal.presentation.common.ClickThrottler

internal class ThrottledClickListener(
    private val view: View,
    private val throttler: ClickThrottler,
    private val nextAction: (View) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        throttler.throttle(
            ThrottledClickAction()
        )
    }

    inner class ThrottledClickAction : () -> Unit {
        override fun invoke() {
            // Uses the view given at construction, not the clicked view passed to onClick.
            nextAction(view)
        }
    }
}
