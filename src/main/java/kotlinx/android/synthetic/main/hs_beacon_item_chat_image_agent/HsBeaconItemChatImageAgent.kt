// The views of layout hs_beacon_item_chat_image_agent, found by id in a LayoutContainer (the
// kotlin-android-extensions plugin generated these; Kotlin 2 has no such plugin).
package kotlinx.android.synthetic.main.hs_beacon_item_chat_image_agent

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.common.widget.ParticipantAvatarView
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Each getter searches only the row's containerView, so lookups stay inside one list item; the !!
 * throws NullPointerException when a LayoutContainer has no containerView.
 */
internal val LayoutContainer.chatItemRootContainer: ViewGroup get() = containerView!!.findViewById(R.id.chatItemRootContainer)
/**
 * Nothing is cached: every read runs findViewById again, and a bind that touches a view often
 * repeats that search.
 */
internal val LayoutContainer.chatItemAuthorAvatar: ParticipantAvatarView get() = containerView!!.findViewById(R.id.chatItemAuthorAvatar)
internal val LayoutContainer.chatItemImageAgent: ImageView get() = containerView!!.findViewById(R.id.chatItemImageAgent)
/**
 * The error container, its failure text, and the tap-to-retry view with its label are separate
 * ids, each found on its own.
 */
internal val LayoutContainer.chatItemImageErrorContainer: View get() = containerView!!.findViewById(R.id.chatItemImageErrorContainer)
internal val LayoutContainer.chatItemImageDownloadFailed: TextView get() = containerView!!.findViewById(R.id.chatItemImageDownloadFailed)
internal val LayoutContainer.chatItemTapToRetry: View get() = containerView!!.findViewById(R.id.chatItemTapToRetry)
internal val LayoutContainer.chatItemTapToRetryText: TextView get() = containerView!!.findViewById(R.id.chatItemTapToRetryText)
/**
 * The downloading container and its text likewise have separate getters.
 */
internal val LayoutContainer.chatItemDownloadingContainer: View get() = containerView!!.findViewById(R.id.chatItemDownloadingContainer)
internal val LayoutContainer.chatItemDownloadingText: TextView get() = containerView!!.findViewById(R.id.chatItemDownloadingText)
