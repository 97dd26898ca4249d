/*
 * Binds one attachment event into a chat row: the file name, its download status and the author
 * bubble styling. bind sets the name and its click listener, then bindStatus switches between the
 * downloading loader and the attachment icon, then bindAuthor picks the bubble background and
 * avatar. Clicks pass the event to onOpenAttachment through the holder's ClickThrottler, which
 * defaults to a new instance for each holder. Every view is looked up by id from containerView on
 * each call rather than cached.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentStatus
import com.melvinia.beacon.internal.presentation.common.ClickThrottler
import com.melvinia.beacon.internal.presentation.common.widget.ParticipantAvatarView
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.invisible
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.extensions.LayoutContainer

class AttachmentViewHolder(
	override val containerView: View,
	private val onOpenAttachment: (AttachmentEvent) -> Unit,
	private val throttler: ClickThrottler = ClickThrottler()
) : BaseViewHolder<AttachmentEvent>(containerView), KoinAware, LayoutContainer {

	override fun bind(event: AttachmentEvent) {
		containerView.findViewById<AppCompatTextView>(R.id.attachmentName)
			.apply {
				text = event.fileName
				// The listener captures this event, so rebinding replaces it with a listener for
				// the new event.
				setOnClickListener {
					throttler {
						onOpenAttachment(event)
					}
				}
			}

		bindStatus(event.status)

		bindAuthor(event)
	}

	private fun bindStatus(status: ChatAttachmentStatus) {
		// Only Downloading shows the loader; every other status falls through to showAttachment.
		when (status) {
			ChatAttachmentStatus.Downloading -> showDownloading()
			else -> showAttachment()
		}
	}

	/**
	 * Hides the avatar, then uses the middle bubble background when isMiddleBubble is true and the
	 * normal one otherwise.
	 */
	private fun setBubbleStyle(isMiddleBubble: Boolean) {
		containerView.findViewById<ParticipantAvatarView>(R.id.chatItemAuthorAvatar).invisible()
		if (isMiddleBubble) {
			containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
				background = ContextCompat.getDrawable(
					containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
					R.drawable.hs_beacon_agent_chat_middle_bubble_bg
				)
			}
		} else {
			containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
				background = ContextCompat.getDrawable(
					containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
					R.drawable.hs_beacon_agent_chat_normal_bubble_bg
				)
			}
		}
	}

	/**
	 * Disables the name and swaps the icon for the loader; showAttachment sets the opposite state
	 * on the same three views, so either path overwrites an earlier bind.
	 */
	private fun showDownloading() {
		containerView.findViewById<AppCompatTextView>(R.id.attachmentName)
			.run {
				isEnabled = false
			}

		containerView.findViewById<ImageView>(R.id.attachmentIcon).invisible()
		containerView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).showOpaque()
	}

	private fun bindAuthor(event: AttachmentEvent) {
		containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer)
			.bindAuthorBubble(event.isFollowUp, {
				setBubbleStyle(event.isMiddleBubble)
			}, {
				containerView.findViewById<FrameLayout>(R.id.chatItemBubble).apply {
					background = ContextCompat.getDrawable(
						containerView.findViewById<RelativeLayout>(R.id.chatItemRootContainer).context,
						R.drawable.hs_beacon_agent_chat_initial_bubble_bg
					)
				}
				containerView.findViewById<ParticipantAvatarView>(R.id.chatItemAuthorAvatar).run {
					renderOrInitials(event.author.initials, event.author.avatarUrl)
					showOpaque()
				}
			})
	}

	private fun showAttachment() {
		containerView.findViewById<AppCompatTextView>(R.id.attachmentName)
			.run {
				isEnabled = true
			}

		containerView.findViewById<ImageView>(R.id.attachmentIcon).showOpaque()
		containerView.findViewById<ProgressBar>(R.id.downloadingAttachmentLoader).hide()
	}
}
