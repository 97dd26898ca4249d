/*
 * A header widget that shows up to five agent avatars, or hides itself when no agent has an image.
 * renderAgentsOrHide is the entry point. It ignores a repeat of the last AgentsUi, and otherwise
 * hides the header or shows it and fills avatar slots in list order. The avatars either fade in or
 * appear at once.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import app.agent.ui.AgentUi
import app.agent.ui.AgentsUi
import com.melvinia.beacon.internal.presentation.extensions.view.fadeIn
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.ui.R

internal class AgentsHeaderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * This is lazy so the lookups run after init inflates the layout, because a plain initializer
     * declared here would run before the inflate. Slot order is Three, Two, Four, One, Five, so
     * the first agent goes into beaconAvatarThree.
     */
    private val avatarViews by lazy {
        listOf(
            findViewById<ResizableAvatarView>(R.id.beaconAvatarThree),
            findViewById(R.id.beaconAvatarTwo),
            findViewById(R.id.beaconAvatarFour),
            findViewById(R.id.beaconAvatarOne),
            findViewById(R.id.beaconAvatarFive)
        )
    }

    private var agents: AgentsUi? = null

    init {
        inflate(context, R.layout.hs_beacon_view_agents, this)
        clipChildren = false
        clipToPadding = false
    }

    private fun renderAgents(agents: List<AgentUi>, shouldAnimate: Boolean) {
        avatarViews.forEachIndexed { index, view ->
            val agent = agents.getOrNull(index)
            // For example, two agents fill slots Three and Two, and slots Four, One and Five are
            // hidden. Agents past the fifth are never shown.
            if (agent != null) {
                view.renderOrHide(agent.image)
                when (shouldAnimate) {
                    true -> view.fadeIn(duration = 300L, delay = 300L)
                    false -> view.showOpaque()
                }
            } else {
                view.hide()
            }
        }
    }

    fun renderAgentsOrHide(agents: AgentsUi, shouldAnimate: Boolean) {
        // This equality check keeps a repeated call from animating the avatars again.
        if (this.agents == agents) return
        this.agents = agents

        // With no named agents, the whole header is hidden, not just the avatars; it shows again
        // with the next named agents.
        val agentsToDisplay = agents.itemsWithImage.takeIf { it.isNotEmpty() }
        agentsToDisplay?.let {
            showOpaque()
            renderAgents(it, shouldAnimate)
        } ?: hide()
    }
}
