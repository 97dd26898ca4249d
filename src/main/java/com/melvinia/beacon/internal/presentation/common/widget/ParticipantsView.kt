/*
 * Shows up to five participant avatars in a row, one slot per list entry. The slots are found
 * lazily after init has inflated the layout. renderParticipants pairs the i-th participant with
 * the i-th slot and hides every slot that has no participant. Clipping is turned off so avatars
 * can draw past their own bounds and this layout's padding.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.melvinia.beacon.internal.domain.model.BeaconConversationParticipant
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.ui.R

internal class ParticipantsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(
    context,
    attrs,
    defStyle
) {

    /**
     * The lookup is lazy so that it runs after the inflate in init. The order runs from Five down
     * to One, so the first participant fills the slot with id Five.
     */
    private val avatarViews: List<ParticipantAvatarView> by lazy {
        listOf(
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantFive),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantFour),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantThree),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantTwo),
            findViewById<ParticipantAvatarView>(R.id.previousMessageParticipantOne)
        )
    }

    init {
        View.inflate(
            context,
            R.layout.hs_beacon_view_participants,
            this
        )

        clipChildren = false
        clipToPadding = false
    }

    /**
     * With three participants, slots Five, Four and Three are rendered and Two and One are hidden.
     * Entries after the fifth are ignored.
     */
    fun renderParticipants(agents: List<BeaconConversationParticipant>) {
        avatarViews.forEachIndexed { i, view ->
            agents.getOrNull(i)?.let { agent ->
                // The slot may have been hidden by an earlier call, so it is shown again before
                // rendering, which hides it when there is neither image nor initials.
                view.showOpaque()
                view.renderOrInitials(agent.initials, agent.image)
            } ?: run {
                view.hide()
            }
        }
    }
}
