/*
 * Drops actions that arrive too soon after the last one it ran.
 */
package com.melvinia.beacon.internal.presentation.common

import android.os.SystemClock

/**
 * Runs an action only when intervalInMillis has passed since the last action it ran.
 */
class ClickThrottler(private val intervalInMillis: Long = 1000) {

    private var lastRun: Long? = null

    fun throttle(action: () -> Unit) {
        val now = SystemClock.elapsedRealtime()
        val last = lastRun
        // With an interval of 1000 and a last run at 5000, a call at 5999 is dropped and one at
        // 6000 runs; dropped calls never restart the wait.
        if (last == null || now - last >= intervalInMillis) {
            lastRun = now
            action()
        }
    }

    operator fun invoke(action: () -> Unit) = throttle(action)
}
