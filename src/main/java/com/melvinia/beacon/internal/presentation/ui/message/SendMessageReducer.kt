/*
 * Turns contact-form actions into view states and one-off view events for sending a message.
 * onAction sends each action to a handler. Validation handlers rebuild the cached form's
 * missing-fields record and post the updated form. Loading, uploading and sending run in
 * coroutines that do their work on ioContext and post results on uiContext. Handlers that read the
 * lateinit form throw until loadForm has stored one, and uncaught coroutine exceptions are logged
 * and posted as a Failure state.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import lib.support.widget.core.domain.usecase.message.LoadMessageFormUseCase
import lib.support.widget.core.domain.usecase.message.SendMessageUseCase
import android.net.Uri
import app.contactform.presentation.AttachmentState
import app.contactform.presentation.AttachmentData
import app.contactform.presentation.AttachmentsAction.UploadFailed
import app.contactform.presentation.AttachmentsAction.Upload
import app.contactform.presentation.Attachment as BeaconAttachment
import app.contactform.presentation.AttachmentMapper
import app.contactform.presentation.ContactFormAction
import app.contactform.presentation.ContactFormAction.SaveForm
import app.contactform.presentation.ContactFormAction.SendMessage
import app.contactform.presentation.ContactFormAction.ValidateName
import app.contactform.presentation.ContactFormAction.ValidateSubject
import app.contactform.presentation.ContactFormState
import app.contactform.presentation.ContactFormState.Form as LoadedForm
import app.contactform.presentation.MissingFields
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.AttachmentError
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.domain.model.emptyCustomFieldValue
import com.melvinia.beacon.internal.presentation.common.AttachmentHelper
import com.melvinia.beacon.internal.presentation.mvi.base.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.base.MviAction
import com.melvinia.beacon.internal.presentation.mvi.base.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent
import com.melvinia.beacon.model.PreFilledForm
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Both coroutine contexts are constructor parameters, so callers can replace the Main and IO
 * dispatchers that are used by default.
 */
internal class SendMessageReducer(
    private val datastore: BeaconDatastore,
    private val loadMessageFormUseCase: LoadMessageFormUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val attachmentHelper: AttachmentHelper,
    private val uiContext: CoroutineContext = Dispatchers.Main,
    private val ioContext: CoroutineContext = Dispatchers.IO
) : BaseBeaconViewStateReducer() {

    /**
     * Only loadForm assigns this from the use case. Later updates replace it with a copy and post
     * the copy. putFieldValue is the exception: it writes into the form's map in place.
     */
    private lateinit var form: LoadedForm

    /**
     * The key passed in decides how the coroutine context looks up this element. Given
     * CoroutineExceptionHandler's key, it serves as the exception handler of any coroutine
     * launched in scope.
     */
    private class SendMessageReducerExceptionHandler(
        key: CoroutineContext.Key<*>,
        private val reducer: SendMessageReducer
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Timber.e(exception, "BeaconSendMessageReducer CoroutineExceptionHandler Caught $exception")
            // This posts through the outer reducer, so an uncaught failure in any launch replaces
            // the screen state with Failure.
            reducer.postViewState(ViewState.Failure(exception))
        }
    }

    private val exceptionHandler = SendMessageReducerExceptionHandler(CoroutineExceptionHandler, this)

    /**
     * Because the handler is part of this scope's context, every launch from this reducer inherits
     * it. No lifecycle of the reducer cancels these coroutines.
     */
    private val scope: CoroutineScope = GlobalScope + exceptionHandler

    private fun saveEmail(email: String) {
        if (email.isValidEmail()) {
            datastore.email = email
        }
    }

    /**
     * The caller supplies the validity flag. Every caller in this class passes
     * missingFields.isValid() for the same missingFields.
     */
    private fun updateStateWithFlag(it: Boolean, missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = it
        )
        postViewState(form)
    }

    /**
     * No state is posted here. The new value becomes visible with the form that toggleCustomField
     * posts next.
     */
    private fun putFieldValue(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        form.customFieldValues[field.id] = value.value
    }

    /**
     * && binds tighter than ||, so an optional field is always valid. A required field is valid
     * only if its value is not the empty value and its inner value is not empty. For example, a
     * required field holding "" is invalid, while an optional one holding "" is valid.
     */
    private fun isFieldValid(field: BeaconCustomField, value: BeaconCustomFieldValue) =
        value != emptyCustomFieldValue() && !value.value.isEmpty() || !field.required

    /**
     * toMutableMap builds a new map, so the map held by the previously posted form is not changed.
     * An entry under the same key is overwritten with the failed state.
     */
    private fun addFieldError(action: UploadFailed) {
        val attachments = this.form.attachments.toMutableMap()
        attachments[action.key] = AttachmentState.FailedAttachment(AttachmentData.Failed(action.key))

        form = form.copy(
            attachments = attachments
        )
        postViewState(form)
    }

    /**
     * An existing entry with this key, such as a failed one, is replaced by the uploaded state.
     */
    private fun addAttachment(attachment: BeaconAttachment) {
        val attachments = this.form.attachments.toMutableMap()
        attachments[attachment.key] = AttachmentState.UploadedAttachment(AttachmentData.Uploaded(attachment))

        form = form.copy(
            attachments = attachments
        )
        postViewState(form)
    }

    private fun uploadAttachment(uri: Uri) {
        // The limit counts only uploaded entries, so failed attachments do not use up a slot.
        if (isAttachmentLimitReached()) {
            postViewEvent(AttachmentState.MaxReached)
        } else {
            // The upload runs off the main thread; the form is updated back on uiContext. Only
            // AttachmentError becomes a view event, and any other exception reaches the scope's
            // handler as a Failure state.
            scope.launch(ioContext) {
                try {
                    val attachment = attachmentHelper.uploadAttachment(uri)
                    withContext(uiContext) { addAttachment(attachment) }
                } catch (exception: AttachmentError) {
                    postViewEvent(ConversationEvent.AttachmentFailedEvent(exception))
                }
            }
        }
    }

    // At most three uploaded attachments per message
    private fun isAttachmentLimitReached() = form.attachments.count { it.value is AttachmentState.UploadedAttachment } >= 3

    /**
     * There are four outcomes. Valid and listed as missing removes the field. Invalid and not
     * listed adds it. Valid and not listed, or invalid and already listed, yield null and fall
     * back to the unchanged form.missingFields.
     */
    private fun toggleCustomField(field: BeaconCustomField, value: BeaconCustomFieldValue) {
        putFieldValue(field, value)

        // For example, if required field 7 is listed as missing and now gets a non-empty value,
        // the copy drops field 7 and the posted form turns valid if nothing else is missing.
        val missingFields = if (isFieldValid(field, value)) {
            form.missingFields.customFields
                .find { it.id == field.id }
                ?.let {
                    val newList = form.missingFields.customFields.toMutableList()
                    newList.remove(it)
                    form.missingFields.copy(customFields = newList)
                }
        } else {
            form.missingFields.customFields
                .find { it.id == field.id }.let {
                    if (it == null) {
                        val newList = form.missingFields.customFields.toMutableList()
                        newList.add(field)
                        form.missingFields.copy(customFields = newList)
                    } else null
                }
        } ?: form.missingFields

        updateStateWithFlag(missingFields.isValid(), missingFields)
    }

    private fun updateEmailValidation(email: String) {
        // An email already stored in the datastore satisfies the requirement even when the typed
        // value is blank or invalid.
        val isEmailMissing = !datastore.userHasEmail() && !email.isValidEmail()
        val missingFields = form.missingFields.copy(email = isEmailMissing)

        updateStateWithFlag(missingFields.isValid(), missingFields)
    }

    private fun updateSubjectState(subject: String) {
        // A blank subject counts as missing only when the config shows the subject field. The same
        // rule applies to the name below.
        val isSubjectMissing = form.contactFormConfigApi.showSubject && subject.isBlank()
        val missingFields = form.missingFields.copy(subject = isSubjectMissing)

        updateStateWithFlag(missingFields.isValid(), missingFields)
    }

    private fun updateNameState(name: String) {
        val isNameMissing = form.contactFormConfigApi.showName && name.isBlank()
        val missingFields = form.missingFields.copy(name = isNameMissing)

        updateStateWithFlag(missingFields.isValid(), missingFields)
    }

    private fun updateMessageState(message: String) {
        // The message has no config switch, so a blank message is always reported as missing.
        val isMessageMissing = message.isBlank()
        val missingFields = form.missingFields.copy(message = isMessageMissing)

        updateStateWithFlag(missingFields.isValid(), missingFields)
    }

    private fun saveForm(action: SaveForm) {
        // Once the form is Submitted, later saves do not write the sent values back as a draft.
        if (currentViewState != ContactFormState.Submitted) {
            datastore.contactFormDraft = PreFilledForm(
                action.formFieldValues.email,
                action.formFieldValues.name,
                action.formFieldValues.subject,
                action.formFieldValues.message,
                action.formFieldValues.customFields,
                action.formFieldValues.attachments
            )
        }
    }

    /**
     * Attachments are mapped from the cached form on ioContext, together with the send call. An
     * exception thrown by execute is not caught here and ends in the scope handler's Failure
     * state.
     */
    private fun sendMessage(action: SendMessage) {
        scope.launch(uiContext) {
            postViewState(ViewState.Loading)

            val state = withContext(ioContext) {
                val attachments = AttachmentMapper.toAttachments(form.attachments)

                this@SendMessageReducer.sendMessageUseCase.execute(action, attachments)
            }

            // A validation error is not posted directly. Its missing fields are merged into the
            // cached form so the form reappears with those fields flagged. Any other resulting
            // state is posted as returned.
            when (state) {
                is ContactFormState.FormValidationError -> updateState(state.missingFields)
                else -> postViewState(state)
            }
        }
    }

    /**
     * This is the same update as updateStateWithFlag, but the validity flag is derived here from
     * missingFields.
     */
    private fun updateState(missingFields: MissingFields) {
        form = form.copy(
            missingFields = missingFields,
            formValid = missingFields.isValid()
        )
        postViewState(form)
    }

    private fun loadForm() {
        // With a cached form, the form is reposted at once, without a Loading state and without
        // calling the use case again.
        if (::form.isInitialized) {
            postViewState(form)
        } else {
            scope.launch(uiContext) {
                // Because this catch wraps the load, a load failure becomes InitError rather than
                // reaching the scope handler as Failure.
                try {
                    postViewState(ViewState.Loading)

                    val form = withContext(ioContext) {
                        loadMessageFormUseCase.execute()
                    }

                    // The local val named form shadows the field, so the qualified this is needed
                    // to store the result.
                    this@SendMessageReducer.form = form
                    postViewState(form)
                } catch (exception: Throwable) {
                    postViewState(ContactFormState.InitError(exception))
                }
            }
        }
    }

    /**
     * Dismiss and Close both go through loadForm. AttachmentSelected and Upload both start an
     * upload. Any action not matched here posts Ready.
     */
    override fun onAction(action: MviAction, previousState: ViewState) {
        when (action) {
            is ContactFormAction.Reset -> postViewEvent(ViewEvent.NoEvent)
            is ContactFormAction.Cancel -> postViewEvent(ConversationEvent.ResetForm)
            is ContactFormAction.AttachmentSelected -> uploadAttachment(action.fileUri)
            is UploadFailed -> addFieldError(action)
            is ContactFormAction.Dismiss,
            is ContactFormAction.Close -> loadForm()
            is SendMessage -> sendMessage(action)
            is ValidateName -> updateNameState(action.name)
            is ValidateSubject -> updateSubjectState(action.subject)
            is ContactFormAction.ValidateMessage -> updateMessageState(action.message)
            is ContactFormAction.ValidateEmail -> updateEmailValidation(action.email)
            is ContactFormAction.ValidateCustomField -> toggleCustomField(action.field, action.value)
            is ContactFormAction.SaveForm -> saveForm(action)
            is Upload -> uploadAttachment(action.uri)
            else -> postViewState(ViewState.Ready)
        }
    }
}
