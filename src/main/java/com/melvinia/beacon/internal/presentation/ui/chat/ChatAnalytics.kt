/*
 * Each event method records its target state, then animates the MotionLayout toward it; several
 * events share one target. saveState stores that single int, and restoreState jumps to it without
 * animating.
 */
package com.melvinia.beacon.internal.presentation.ui.chat

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.motion.widget.MotionLayout
import com.melvinia.beacon.ui.R

/**
 * Moves the chat header's MotionLayout to the state each header event calls for: the agents
 * header, the assigned agent, or the collapsed title bar. The state survives recreation.
 */
internal class ChatAnalytics(containerView: View) {

    /**
     * The container must itself be the MotionLayout, or construction throws ClassCastException.
     */
    private val motionLayout = containerView as MotionLayout
    private var state = R.id.hs_beacon_chat_header_agents

    fun agentAssigned() = moveTo(R.id.hs_beacon_chat_header_assigned)
    fun titleInitialized() = moveTo(R.id.hs_beacon_chat_header_agents)
    fun agentsAvailable() = moveTo(R.id.hs_beacon_chat_header_agents)
    fun agentsEmpty() = moveTo(R.id.hs_beacon_chat_header_agents)
    fun titleUpdated() = moveTo(R.id.hs_beacon_chat_header_collapsed)
    fun keyboardShown() = moveTo(R.id.hs_beacon_chat_header_collapsed)

    fun restoreState(bundle: Bundle) {
        // A bundle without the key keeps the current state, which starts as the agents header.
        state = bundle.getInt(KEY_STATE, state)
        motionLayout.jumpToState(state)
    }

    fun saveState(bundle: Bundle) = bundle.putInt(KEY_STATE, state)

    private fun moveTo(newState: Int) {
        // Because the target is recorded before the transition starts, saveState keeps the target
        // even mid-animation.
        state = newState
        motionLayout.transitionToState(newState)
    }

    private companion object {
        const val KEY_STATE = "CHAT_HEADER_MOTION_STATE"
    }
}
