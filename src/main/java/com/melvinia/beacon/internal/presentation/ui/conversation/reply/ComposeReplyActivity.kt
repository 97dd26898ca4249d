/*
 * Runs the screen for writing a reply, with optional attachments, and sends each user step to the
 * view model qualified "compose_reply" as a ReplyAction or AttachmentsAction. Message edits,
 * sending, saving a draft and picked files all go out through viewModel.dispatch. Results come
 * back through onViewState and onViewEvent, which choose what to render or whether to close the
 * screen. A Form state rebuilds the bottom bar, the attachments and the message text. The screen
 * closes with RESULT_OK, 100 or 101, depending on which state or event arrives.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation.reply

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextWatcher
import android.view.MenuItem
import app.contactform.presentation.AttachmentState
import app.contactform.presentation.AttachmentItem
import app.contactform.presentation.AttachmentsAction
import app.contactform.presentation.ContactFormResult
import app.contactform.presentation.ReplyAction
import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.presentation.common.BaseActivity
import com.melvinia.beacon.internal.presentation.extensions.getDataUri
import com.melvinia.beacon.internal.presentation.extensions.toSpannableStringBuilder
import com.melvinia.beacon.internal.presentation.extensions.view.applyInitialState
import com.melvinia.beacon.internal.presentation.extensions.view.attachUri
import com.melvinia.beacon.internal.presentation.extensions.view.hide
import com.melvinia.beacon.internal.presentation.extensions.view.hideKeyboard
import com.melvinia.beacon.internal.presentation.extensions.view.hideSoftKeyboard
import com.melvinia.beacon.internal.presentation.extensions.view.readStringExtra
import com.melvinia.beacon.internal.presentation.extensions.view.replaceText
import com.melvinia.beacon.internal.presentation.extensions.view.show
import com.melvinia.beacon.internal.presentation.extensions.view.showError
import com.melvinia.beacon.internal.presentation.extensions.view.showOpaque
import com.melvinia.beacon.internal.presentation.extensions.view.showSnackbar
import com.melvinia.beacon.internal.presentation.extensions.view.watchText
import com.melvinia.beacon.internal.presentation.mvi.base.MviViewModel
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.AttachmentFailedEvent
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.AttachmentPickedEvent
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.ReplyLoadingEvent
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_compose_reply.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.qualifier.named

internal class ComposeReplyActivity : BaseActivity() {

    /**
     * Resolved lazily from Koin under the "compose_reply" qualifier, so the lookup happens on
     * first use, not at construction.
     */
    override val viewModel: MviViewModel by lazy {
        getViewModel<MviViewModel>(named("compose_reply"))
    }
    /**
     * Set in bindMessageWatcher and used again in setMessageText, so it must be bound before any
     * text is restored programmatically.
     */
    private lateinit var validationWatcher: TextWatcher

    /**
     * The attachment map last drawn by renderAttachments; it starts empty, so the first non-empty
     * map from a Form state is always drawn.
     */
    private var attachments: Map<String, AttachmentState> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_compose_reply)

        setupToolbar()
        setupViews()
    }

    override fun updateTitles() {
        replyMessageInputLayout.hint = stringResolver.replyHint()
        title = stringResolver.replyTitle()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up navigation saves the draft the same way as back; the draft-saved event
                // closes the screen.
                saveDraft()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 1009 with a data Uri becomes an
        // AttachmentAddedAction; cancelled picks and other request codes are ignored.
        if (requestCode == 1009 && resultCode == Activity.RESULT_OK) {
            data.getDataUri()?.let { viewModel.dispatch(ReplyAction.AttachmentAddedAction(it)) }
        }
    }

    override fun onViewEvent(event: ViewEvent) {
        when (event) {
            is AttachmentPickedEvent -> {
                finishWithResult(event.hasDraft)
            }
            is ReplyLoadingEvent -> {
                showIdle()
            }
            is AttachmentFailedEvent -> {
                showAttachmentError(event.error)
            }
        }
    }

    /**
     * Render states update the views, ContactFormResult.Idle closes the screen with RESULT_OK, and
     * ViewState.Idle asks the view model to retry with the value from the launch extra.
     */
    override fun onViewState(state: ViewState) {
        when (state) {
            is ContactFormResult.Form -> {
                renderComposing(state)
            }
            is ContactFormResult.ContactFormError -> {
                showFailure(state)
            }
            is ContactFormResult.Loading -> {
                showErrorState()
            }
            is ContactFormResult.Idle -> {
                finishWithSuccess()
            }
            is AttachmentState.MaxReached -> {
                showAttachmentMessage()
            }
            is AttachmentState.Empty -> {
                showAttachmentEmpty()
            }
            is ViewState.Idle -> {
                viewModel.dispatch(ReplyAction.RetryAction(getInitialMessage()))
            }
        }
    }

    /**
     * super is not called: back dispatches SaveDraftAction, and the draft-saved event closes the
     * screen.
     */
    override fun onBackPressed() {
        saveDraft()
    }

    private fun setupViews() {
        replyMessageInputLayout.applyInitialState(beaconColors())
        bindMessageWatcher()
        updateTitles()
    }

    private fun bindMessageWatcher() {
        // Every edit, including each single keystroke, dispatches the full current text, not just
        // the change.
        validationWatcher = replyMessage.watchText {
            val msg = replyMessage.text.toString()
            viewModel.dispatch(ReplyAction.MessageChangedAction(msg))
        }
    }

    private fun dismissKeyboard() {
        hideSoftKeyboard()
    }

    /**
     * The same flag goes to show on the input layout, the attachment list and the bottom bar, so
     * the three always change together.
     */
    private fun setLoading(isLoading: Boolean) {
        replyMessageInputLayout.show(isLoading)
        attachmentContainerView.show(isLoading)
        replyBottomBar.show(isLoading)
    }

    private fun setMessageText(message: String) {
        val msg = message.toSpannableStringBuilder()
        // The text is replaced only while the field is empty, so a restored message never
        // overwrites what the user has typed. The watcher is detached during the replace, so the
        // restore does not dispatch a MessageChangedAction.
        if (replyMessage.text.isNullOrEmpty() && replyMessage.text != msg) {
            replyMessage.removeTextChangedListener(validationWatcher)
            replyMessage.replaceText(message)
            replyMessage.addTextChangedListener(validationWatcher)
        }
    }

    private fun restoreMessage(initial: String, draft: String) {
        // A non-empty draft wins over the initial text; for example, message "Hi" with draft ""
        // restores "Hi", while draft "Hey" restores "Hey".
        if (draft.isEmpty()) setMessageText(initial) else setMessageText(draft)
    }

    private fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        closeScreen()
    }

    private fun finishWithResult(isSuccess: Boolean) {
        // Draft present gives result code 100, otherwise 101.
        setResult(if (isSuccess) 100 else 101)
        closeScreen()
    }

    private fun closeScreen() {
        finish()
    }

    /**
     * This extra holds the conversationId that Launcher.start puts in the intent.
     */
    private fun getInitialMessage(): String = readStringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE")

    /**
     * The send carries the launch extra, the given text and the attachments currently held by the
     * attachment view.
     */
    private fun submitReply(msg: String) {
        viewModel.dispatch(
            ReplyAction.SendReplyAction(
                getInitialMessage(),
                msg,
                attachmentContainerView.attachments
            )
        )
    }

    private fun attachFile(uri: Uri) {
        attachUri(uri)
    }

    private fun showIdle() {
        showContent()
        // Shows the content views and then flags the input layout with an error state.
        replyMessageInputLayout.showError(true, beaconColors())
    }

    private fun showAttachmentMessage() {
        attachmentContainerView.showSnackbar(stringResolver.attachmentMessageText())
    }

    private fun showAttachmentEmpty() {
        attachmentContainerView.showSnackbar(stringResolver.attachmentEmptyText())
    }

    private fun showContent() {
        setLoading(true)
        replyError.hide()
        replyLoading.hide()
    }

    private fun saveDraft() {
        val initial = getInitialMessage()
        val pendingReply = replyMessage.text.toString()
        viewModel.dispatch(ReplyAction.SaveDraftAction(initial, pendingReply))
    }

    /**
     * The retry action given to the error view resends whatever text is in the field when it is
     * tapped, not the text at the time of failure.
     */
    private fun showFailure(state: ViewState.Failure) {
        replyError.showError(state) {
            val msg = replyMessage.text.toString()
            submitReply(msg)
        }
        replyLoading.hide()
        replyLoading.hideKeyboard()
        setLoading(false)
    }

    /**
     * Shows the opaque overlay, hides the error view and the keyboard, and passes false to
     * setLoading for the content views.
     */
    private fun showErrorState() {
        replyLoading.showOpaque()
        replyLoading.hideKeyboard()
        replyError.hide()
        setLoading(false)
    }

    private fun renderComposing(state: ContactFormResult.Form) {
        // The second flag is true only when exactly three attachments are uploaded. The last two
        // arguments are the callbacks for dismissing the keyboard and for sending the current
        // text.
        replyBottomBar.render(
            state.contactFormConfigApi.allowAttachments,
            state.countUploadedAttachments() == 3,
            state.formValid,
            ::dismissKeyboard,
            { submitReply(replyMessage.text.toString()) }
        )
        // The second callback receives a String and dispatches it as
        // AttachmentsAction.UploadFailed.
        renderAttachments(
            state,
            { attachFile(it.getOriginalUriAsUri()) },
            { c -> viewModel.dispatch(AttachmentsAction.UploadFailed(c)) }
        )
        restoreMessage(state.message, state.draft)
        showContent()
    }

    private fun renderAttachments(
        state: ContactFormResult.Form,
        onAttachmentAdded: (AttachmentItem) -> Unit,
        onAttachmentDeleted: (String) -> Unit
    ) {
        // Skips redrawing when the map equals the last one drawn; the cache is updated before
        // drawing.
        if (attachments != state.attachments) {
            attachments = state.attachments
            state.attachments.forEach { entry ->
                val attachmentData = when (entry.value) {
                    is AttachmentState.UploadedAttachment -> (entry.value as AttachmentState.UploadedAttachment).attachmentData
                    is AttachmentState.FailedAttachment -> (entry.value as AttachmentState.FailedAttachment).attachmentData
                    else -> null
                }

                // Only uploaded and failed entries carry attachmentData; entries in any other
                // state are not drawn.
                attachmentData?.let { attachmentContainerView.render(it, onAttachmentAdded, onAttachmentDeleted) }
            }
        }
    }

    private fun showAttachmentError(failure: AttachmentError) {
        // A failure without a message shows nothing.
        failure.message?.let {
            attachmentContainerView.showSnackbar(it)
        }
    }

    companion object Launcher {
        /**
         * Starts the screen for a result with request code 99, passing conversationId under the
         * extra that getInitialMessage reads back.
         */
        fun start(
            activity: Activity,
            conversationId: String
        ) {
            val intent =
                Intent(
                    activity,
                    ComposeReplyActivity::class.java
                )
            intent.putExtra(
                "com.melvinia.beacon.ui.EXTRA_MESSAGE",
                conversationId
            )
            activity.startActivityForResult(
                intent,
                99
            )
        }
    }
}
