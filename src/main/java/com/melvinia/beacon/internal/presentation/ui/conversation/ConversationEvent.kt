/*
 * Sealed, so a when over these events is exhaustive; the object cases carry nothing, while the
 * data cases carry an AttachmentError or a hasDraft flag.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent

/** One-shot events of the reply and contact-form screens. */
internal sealed class ConversationEvent : ViewEvent {
    data class AttachmentFailedEvent(val error: AttachmentError) : ConversationEvent()

    /** The reply holds neither text nor attachment. */
    object ReplyLoadingEvent : ConversationEvent()

    /** The draft was saved on leaving; hasDraft tells whether it holds text. */
    data class AttachmentPickedEvent(val hasDraft: Boolean) : ConversationEvent()

    /**
     * Carries no data; every use shares the one instance.
     */
    object ResetForm : ConversationEvent()
}
