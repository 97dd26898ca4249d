/*
 * Turns the reply composer's actions into view states and one-off events. onAction routes each
 * action to a handler. The handlers copy the single form held in a field and post it again.
 * Uploads and sends run in GlobalScope plus a custom exception handler. Work moves to ioContext
 * and comes back to uiContext to change the form. Any uncaught throwable becomes
 * ViewState.Failure. The attachment handlers and updateBody read the form, so a RetryAction must
 * have run initForm first.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation.reply

import android.net.Uri
import app.draft.DraftStore
import app.identify.MessageSender
import app.contactform.presentation.Attachment
import app.contactform.presentation.AttachmentData
import app.contactform.presentation.AttachmentState
import app.contactform.presentation.AttachmentsAction
import app.contactform.presentation.ContactFormResult
import app.contactform.presentation.ReplyAction
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import timber.log.Timber

/**
 * The two contexts default to Main and IO. Each coroutine here switches between them, so tests or
 * callers can pass other dispatchers.
 */
internal class BeaconComposeReplyReducer(
    private val sendReplyUseCase: MessageSender,
    private val datastore: BeaconDatastore,
    private val draftsProvider: DraftStore,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Holds the whole composer state. initForm sets it once, and every later change replaces it
     * with a modified copy that is then posted.
     */
    private lateinit var form: ContactFormResult.Form
    private lateinit var originalDraft: String

    /**
     * True from the start of a send until sendMessage returns. While it is true, a SaveDraftAction
     * posts Loading and does not save the draft.
     */
    var sending: Boolean = false
    private val emptyString = ""

    /**
     * The element is keyed with CoroutineExceptionHandler's companion key, so coroutines launched
     * in scope use it as their handler.
     */
    private val exceptionHandler = ExceptionHandler(CoroutineExceptionHandler)
    private val scope = GlobalScope + exceptionHandler

    private fun addAttachment(attachment: Attachment) {
        if (hasMaxAttachments()) {
            postViewState(
                AttachmentState.MaxReached
            )
        } else {
            val attachements = form.attachments.toMutableMap().apply {
                // The map is keyed by the attachment's key, so an upload whose key is already
                // present replaces that entry and does not add a new one.
                put(attachment.key, AttachmentState.UploadedAttachment(AttachmentData.Uploaded(attachment)))
            }

            form = form.copy(
                attachments = attachements,
                formValid = hasFormContent(form.message, attachements)
            )
            postViewState(
                form
            )
        }
    }

    // The screen sends this when the user deletes the attachment: it leaves the form.
    private fun markAttachmentError(action: AttachmentsAction.UploadFailed) {
        val attachements = form.attachments.toMutableMap().apply {
            // Removing a key that is not present leaves the map unchanged, but the form is still
            // posted again.
            remove(action.key)
        }
        form = form.copy(
            attachments = attachements,
            formValid = hasFormContent(form.message, attachements)
        )
        postViewState(form)
    }

    private fun uploadAttachment(uri: Uri) {
        if (hasMaxAttachments()) {
            postViewState(
                AttachmentState.MaxReached
            )
        } else {
            // The limit is checked again in addAttachment after the upload finishes. Uploads
            // already in flight can fill the slots: with two attached and two uploads running, the
            // first makes three and the second posts MaxReached and is dropped.
            // The form is updated back on uiContext, where the screen's actions change it.
            scope.launch(ioContext) {
                try {
                    val attachment = attachmentHelper.uploadAttachment(uri)
                    withContext(uiContext) { addAttachment(attachment) }
                } catch (e: AttachmentError) {
                    postViewEvent(
                        ConversationEvent.AttachmentFailedEvent(e)
                    )
                }
            }
        }
    }

    private fun initForm(conversationId: String) {
        // A repeat call, such as a retry, only posts the existing form again. It does not reload
        // the options or the stored draft.
        if (this::form.isInitialized) {
            postViewState(
                form
            )
        } else {
            val contactFormOptions = datastore.contactFormOptions
            val draft = draftsProvider.getDraft(conversationId)
            originalDraft = draft
            form = ContactFormResult.Form(
                contactFormConfigApi = contactFormOptions,
                message = emptyString,
                attachments = emptyMap(),
                formValid = draft.isNotEmpty(),
                draft = draft

            )
            postViewState(form)
        }
    }

    private fun onReplyChanged(conversationId: String, body: String) {
        if (sending) {
            postViewState(ContactFormResult.Loading)
        } else {
            saveDraft(conversationId, body)
        }
    }

    private fun sendReply(
        conversationId: String,
        body: String,
        attachments: List<Attachment>
    ) {
        // A body of only whitespace with no attachments counts as empty. In that case only
        // ReplyLoadingEvent is posted and nothing is sent.
        if (hasContent(body, attachments).not()) {
            postViewEvent(
                ConversationEvent.ReplyLoadingEvent
            )
        } else {
            // The coroutine starts on uiContext so that sending and Loading are set before the
            // network call moves to ioContext.
            scope.launch(uiContext) {
                sending = true
                postViewState(
                    ContactFormResult.Loading
                )
                withContext(ioContext) {
                    val sendReplyResult = sendReplyUseCase.sendMessage(
                        conversationId,
                        body,
                        attachments
                    )
                    sending = false
                    // Whatever sendMessage returns becomes the next view state directly.
                    postViewState(sendReplyResult)
                }
            }
        }
    }

    private fun hasContent(body: String, attachments: List<Attachment>): Boolean =
        attachments.isNotEmpty() || body.isNotBlank()

    /**
     * This applies the same rule as hasContent, but to the form's map. Any entry counts, whatever
     * its state.
     */
    private fun hasFormContent(body: String, attachments: Map<String, AttachmentState>): Boolean =
        attachments.isNotEmpty() || body.isNotBlank()

    private fun updateBody(body: String) {
        if (this::form.isInitialized) {
            // Each edit clears the form's draft field, so later posts carry only the typed
            // message.
            form = form.copy(message = body, formValid = hasFormContent(body, form.attachments), draft = emptyString)
            postViewState(
                form
            )
        } else {
            // Before initForm has run, the body is dropped and Idle is posted.
            postViewState(ViewState.Idle)
        }
    }

    private fun saveDraft(conversationId: String, body: String) {
        // The draft is stored on every SaveDraftAction. The event reports whether the body is
        // non-blank: "  " gives false and "hi" gives true.
        draftsProvider.saveDraft(conversationId, body)
        val hasBody = body.isNotBlank()
        postViewEvent(ConversationEvent.AttachmentPickedEvent(hasBody))
    }

    // The limit is reached once three attachments have been uploaded.
    private fun hasMaxAttachments() =
        form.attachments.values.count { it is AttachmentState.UploadedAttachment } == 3


    /**
     * previousState is not read. Any action not listed below posts Ready.
     */
    override fun onAction(action: MviAction, previousState: ViewState) {
        when (action) {
            is ReplyAction.AttachmentAddedAction -> uploadAttachment(action.uri)
            is AttachmentsAction.UploadFailed -> markAttachmentError(action)
            is ReplyAction.RetryAction -> initForm(action.conversationId)
            is ReplyAction.MessageChangedAction -> updateBody(action.body)
            is ReplyAction.SaveDraftAction -> onReplyChanged(action.conversationId, action.body)
            is ReplyAction.SendReplyAction -> sendReply(
                action.conversationId,
                action.body,
                action.attachments
            )
            else -> postViewState(ViewState.Ready)
        }
    }

    /**
     * Declared as an inner class so it can call the reducer's postViewState. AttachmentError from
     * uploads is caught inside the coroutine, so it never reaches this handler.
     */
    inner class ExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconComposeReplyReducer CoroutineExceptionHandler Caught $exception")
            postViewState(ViewState.Failure(exception))
        }
    }
}
