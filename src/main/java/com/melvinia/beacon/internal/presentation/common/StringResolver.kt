/*
 * Wraps each SDK text in a method that reads one string resource through the given context, so
 * every call returns the current value for that context's configuration.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import com.melvinia.beacon.ui.R
import java.io.IOException

/**
 * The SDK's user-facing texts, read from string resources.
 */
class StringResolver(private val context: Context) {

    /**
     * Every text method goes through here except chatAgentAssigned, which needs a format argument.
     */
    private fun text(id: Int): String = context.getString(id)

    fun retryText() = text(R.string.hs_beacon_retry)
    fun articleErrorTitle() = text(R.string.hs_beacon_article_error_title)
    /**
     * Any IOException, subclasses included, picks the network error text; every other error picks
     * the generic one.
     */
    fun errorMessage(error: Throwable) =
        text(if (error is IOException) R.string.hs_beacon_error_network else R.string.hs_beacon_error_generic)
    fun misconfiguredTitle() = text(R.string.hs_beacon_misconfigured_title)
    /**
     * title() reads the rating title resource.
     */
    fun title() = text(R.string.hs_beacon_rating_title)
    fun cardSearchTitle() = text(R.string.hs_beacon_card_search_title)
    fun cardSearchMessage() = text(R.string.hs_beacon_card_search_message)
    fun cardTalkTitle() = text(R.string.hs_beacon_card_talk_title)
    fun cardTalkMessage() = text(R.string.hs_beacon_card_talk_message)
    fun feedbackText() = text(R.string.hs_beacon_feedback_text)
    fun defaultTitle() = text(R.string.hs_beacon_chat_default_title)
    fun defaultSubtitle() = text(R.string.hs_beacon_chat_default_subtitle)
    fun conversationTitle() = text(R.string.hs_beacon_conversation_title)
    fun closeLabel() = text(R.string.hs_beacon_close)
    fun tapToRetryText() = text(R.string.hs_beacon_tap_to_retry)
    fun imageDownloadFailedText() = text(R.string.hs_beacon_image_download_failed)
    fun downloadingText() = text(R.string.hs_beacon_downloading)
    fun replyHint() = text(R.string.hs_beacon_reply_hint)
    fun replyTitle() = text(R.string.hs_beacon_reply_title)
    fun attachmentMessageText() = text(R.string.hs_beacon_attachment_message)
    fun attachmentEmptyText() = text(R.string.hs_beacon_attachment_empty)
    fun messagingUserName() = text(R.string.hs_beacon_messaging_user_name)
    fun markAsReadActionLabel() = text(R.string.hs_beacon_mark_as_read)
    fun replyActionLabel() = text(R.string.hs_beacon_reply_action)
    fun chatChannelId() = text(R.string.hs_beacon_chat_channel_id)
    fun chatDefaultAgentName() = text(R.string.hs_beacon_chat_default_agent_name)
    /**
     * name is substituted into the resource's format argument.
     */
    fun chatAgentAssigned(name: String): String = context.getString(R.string.hs_beacon_chat_agent_assigned, name)
    fun chatReplyDefaultTitle() = text(R.string.hs_beacon_chat_reply_default_title)
    fun chatEndedTitle() = text(R.string.hs_beacon_chat_ended_title)
    fun chatInactivityTitle() = text(R.string.hs_beacon_chat_inactivity_title)
    fun conversationChannelId() = text(R.string.hs_beacon_conversation_channel_id)
}
