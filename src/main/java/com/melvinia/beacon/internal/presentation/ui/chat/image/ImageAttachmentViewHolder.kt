/*
 * Binds a chat image attachment event to a list item: it stores the event, sets the localized
 * labels and the image description, loads the image and draws the author avatar. Loading goes
 * through ImageLoader, whose start, error and success callbacks switch the downloading and error
 * overlays on and off. Tapping the image passes its URL and view to onImageTap. After a failure,
 * the retry control reloads the image through the cached path, using the event bound most
 * recently.
 */
package com.melvinia.beacon.internal.presentation.ui.chat.image

import android.view.View
import beacon.sdk.core.di.koin.component.KoinAware
import com.melvinia.beacon.internal.presentation.common.StringResolver
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.invisible
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.internal.presentation.ui.chat.ImageLoader
import com.melvinia.beacon.internal.presentation.ui.chat.model.AttachmentEvent
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.hs_beacon_item_chat_image_agent.*
import org.koin.core.inject

internal class ImageAttachmentViewHolder(
    override val containerView: View,
    val onImageTap: (image: String, view: View) -> Unit
) : BaseViewHolder<AttachmentEvent>(containerView), KoinAware, LayoutContainer {

    private val stringProvider: StringResolver by inject()
    /**
     * Set in bind before bindStrings and before any load starts; the retry listener reads it when
     * tapped, so it retries whichever event was bound last.
     */
    private lateinit var attachmentUi: AttachmentEvent

    override fun bind(event: AttachmentEvent) {
        chatItemImageAgent.setOnClickListener {
            onImageTap(event.imageUrl, chatItemImageAgent)
        }
        chatItemImageAgent.clipToOutline = true
        // Both overlays are hidden first so that no state left from an earlier bind shows before
        // the new load reports its progress.
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.hide()
        // Must be assigned before bindStrings, which reads the image description from this field;
        // on a first bind the lateinit would otherwise throw.
        this.attachmentUi = event

        bindStrings()

        // skipCache picks the uncached loader path; otherwise the cached one is used.
        if (event.skipCache) {
            loadImage(event.imageUrl)
        } else {
            loadCachedImage(event.imageUrl)
        }

        bindAuthorAvatar(event)
    }

    private fun loadImage(image: String) {
        with(ImageLoader(chatItemImageAgent)) {

            loadImage(
                imageId = image,
                onHide = ::onSuccessLoadingImage,
                onError = ::onError,
                onLoading = ::onStart
            )
        }
    }

    private fun loadCachedImage(image: String) {
        with(ImageLoader(chatItemImageAgent)) {
            loadCachedImage(
                image = image,
                onHide = ::onSuccessLoadingImage,
                onError = ::onError,
                onLoading = ::onStart
            )
        }
    }

    private fun bindAuthorAvatar(attachmentUi: AttachmentEvent) {
        chatItemRootContainer.bindAuthorBubble(
            attachmentUi.isFollowUp,
            { chatItemAuthorAvatar.invisible() },
            {
                chatItemAuthorAvatar.renderOrInitials(
                    attachmentUi.author.initials,
                    attachmentUi.author.avatarUrl
                )
                chatItemAuthorAvatar.showOpaque()
            }
        )
    }

    private fun onStart() {
        chatItemImageErrorContainer.hide()
        chatItemDownloadingContainer.showOpaque()
    }

    private fun onError() {
        chatItemDownloadingContainer.hide()
        // The listener is attached only after a failure and always retries through
        // loadCachedImage, even for events bound with skipCache.
        chatItemTapToRetry.setOnClickListener {
            loadCachedImage(attachmentUi.imageUrl)
        }
        chatItemImageErrorContainer.showOpaque()
    }

    private fun onSuccessLoadingImage() {
        chatItemDownloadingContainer.hide()
    }

    private fun bindStrings() {
        chatItemTapToRetryText.text = stringProvider.tapToRetryText()
        chatItemImageDownloadFailed.text = stringProvider.imageDownloadFailedText()
        chatItemDownloadingText.text = stringProvider.downloadingText()
        chatItemImageAgent.contentDescription = attachmentUi.imageDescription
    }
}
