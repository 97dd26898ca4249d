/*
 * Drives HomeReducer and SendMessageReducer taken from sdk.koin and checks both the states a
 * Recorder captures and what reaches sdk.server. Each test gets a fresh SdkScreens, closed after
 * the test; home first gives the server's chat one agent, and form stores the API config in the
 * datastore and loads the form before returning. Actions are sent with onAction from Idle, and the
 * test then waits on the recorder for the state type, optionally filtered by a predicate, that the
 * asynchronous work produces. The attachment tests also idle the main looper until a MaxReached
 * event is recorded.
 */
package com.melvinia.beacon.internal.presentation.ui

import android.net.Uri
import app.contactform.presentation.AttachmentState
import app.contactform.presentation.ContactFormAction
import app.contactform.presentation.ContactFormState
import app.contactform.presentation.EmailUpdateResult
import app.identify.EmailUpdater
import app.contactform.presentation.FormFieldValues
import app.contactform.presentation.HomeBeaconAction
import app.contactform.presentation.HomeViewState
import beacon.sdk.core.impl.ui.model.HomeResult
import com.melvinia.beacon.internal.core.model.BeaconCustomFieldValue
import com.melvinia.beacon.internal.domain.model.BeaconCustomField
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import com.melvinia.beacon.model.FocusMode
import com.melvinia.beacon.internal.data.remote.ApiClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The home and contact-form reducers as the SDK's Koin builds them, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class HomeAndContactFormTest {
    /**
     * JUnit creates a new instance for each test method, so each test starts with its own Koin
     * graph, datastore and server; tearDown closes it.
     */
    private val sdk = SdkScreens()

    @After
    fun tearDown() = sdk.close()

    private fun home(): Pair<HomeReducer, Recorder> {
        // One agent is added so the Load below returns exactly one.
        sdk.server.chat.agent(null, "Maya Ortiz")
        return sdk.koin.get<HomeReducer>().let { it to Recorder(it) }
    }

    @Test
    fun homeLoadsAgentsAndArticlesAndSearches() {
        val (home, recorder) = home()
        // An empty query loads the home screen: one agent, three articles and SELF_SERVICE focus.
        home.onAction(HomeBeaconAction.Load(""), ViewState.Idle)
        val ready = recorder.await<HomeViewState.Ready>()
        assertEquals("Maya Ortiz", ready.content.agents.items.single().name)
        assertEquals(3, (ready.articles as HomeViewState.Articles.Success).articles.size)
        assertEquals(FocusMode.SELF_SERVICE, ready.focusMode)

        // A search for "reading" on page 1 arrives as a Failed state whose articlesError carries a
        // Found result, which the predicate waits for.
        home.onAction(HomeBeaconAction.Search("reading", 1), ViewState.Idle)
        val found = recorder.await<HomeViewState.Failed> { it.articlesError.result is HomeResult.Found }
        assertEquals("Taking a face reading", (found.articlesError.result as HomeResult.Found).articles.single().title)
    }

    @Test
    fun openArticleSearchesItsNextActionAfterLoading() {
        val (home, recorder) = home()
        // Opening an article also searches its next-action term, "flash", and the Found result
        // lists exactly these two ids in this order.
        home.onAction(HomeBeaconAction.OpenArticle("conversation-1", "flash"), ViewState.Idle)
        val found = recorder.await<HomeViewState.Failed>().articlesError.result as HomeResult.Found
        assertEquals("flash", found.term)
        assertEquals(listOf("finger-reading", "low-light"), found.articles.map { it.id })
    }

    private fun form() = sdk.koin.get<SendMessageReducer>().let { reducer ->
        runBlocking { sdk.datastore.config = sdk.koin.get<ApiClient>().config() }
        val recorder = Recorder(reducer)
        reducer.onAction(ContactFormAction.Close, ViewState.Idle)
        recorder.await<ContactFormState.Form>()
        reducer to recorder
    }

    /**
     * Every field but the email is filled, including custom field 7, with no attachments, so the
     * email is the only part a test varies.
     */
    private fun values(email: String) = FormFieldValues(email, "Ann", "Sync", "My watch won't sync", mapOf(7 to "Pixel"), emptyList())

    @Test
    fun messageWithoutEmailIsRefusedFieldByFieldThenSent() {
        val (form, recorder) = form()
        // With an empty email only the email is flagged missing, the form is invalid and nothing
        // reaches the server; a valid email then sends exactly one message carrying it.
        form.onAction(ContactFormAction.SendMessage(values("")), ViewState.Idle)
        val refused = recorder.await<ContactFormState.Form> { it.missingFields.email && !it.missingFields.message }
        assertFalse(refused.formValid)
        assertTrue(sdk.server.messaging.messages.isEmpty())

        form.onAction(ContactFormAction.SendMessage(values("ann@example.com")), ViewState.Idle)
        recorder.await<ContactFormState.Submitted>()
        assertEquals("ann@example.com", sdk.server.messaging.messages.single()["email"])
    }

    @Test
    fun emailUpdaterRefusesBlankAndInvalidThenFindsPreviousConversations() {
        val (form, recorder) = form()
        // The message sent first gives the server a conversation for this email, which the updater
        // then finds.
        form.onAction(ContactFormAction.SendMessage(values("ann@example.com")), ViewState.Idle)
        recorder.await<ContactFormState.Submitted>()
        val updater = sdk.koin.get<EmailUpdater>()
        val opened = sdk.server.messaging.messages.single()["conversationId"] as String
        runBlocking {
            // A single space is Blank, an address with nothing after @ is Invalid, and the sent
            // address returns that conversation's id and sets hasPreviousConversations.
            assertEquals(EmailUpdateResult.Blank, updater.submitEmail(" "))
            assertEquals(EmailUpdateResult.Invalid, updater.submitEmail("ann@"))
            assertEquals(EmailUpdateResult.PreviousMessages(listOf(opened)), updater.submitEmail("ann@example.com"))
        }
        assertTrue(sdk.datastore.hasPreviousConversations)
    }

    @Test
    fun fieldsAreValidatedAsTyped() {
        val (form, recorder) = form()
        // Right after loading, custom field 7 is already listed as missing, before any value has
        // been validated.
        val loaded = recorder.states.last() as ContactFormState.Form
        assertEquals(listOf(7), loaded.missingFields.customFields.map { it.id })
        form.onAction(ContactFormAction.ValidateEmail("not-an-email"), ViewState.Idle)
        assertTrue(recorder.await<ContactFormState.Form>().missingFields.email)
        form.onAction(ContactFormAction.ValidateEmail("ann@example.com"), ViewState.Idle)
        form.onAction(ContactFormAction.ValidateName("Ann"), ViewState.Idle)
        // Each field is validated on its own; a one-space subject counts as missing, and the
        // predicate waits until the valid email has cleared the email flag.
        form.onAction(ContactFormAction.ValidateSubject(" "), ViewState.Idle)
        assertTrue(recorder.await<ContactFormState.Form> { !it.missingFields.email }.missingFields.subject)
        form.onAction(ContactFormAction.ValidateSubject("Sync"), ViewState.Idle)
        form.onAction(ContactFormAction.ValidateMessage("Hello"), ViewState.Idle)
        // Field 8 with an empty value leaves the form invalid; only once field 7 gets a value does
        // the form become valid with no missing custom fields.
        form.onAction(ContactFormAction.ValidateCustomField(BeaconCustomField(8, false), BeaconCustomFieldValue("")), ViewState.Idle)
        assertFalse(recorder.await<ContactFormState.Form>().formValid)
        form.onAction(ContactFormAction.ValidateCustomField(BeaconCustomField(7, true), BeaconCustomFieldValue("Pixel")), ViewState.Idle)
        assertTrue(recorder.await<ContactFormState.Form> { it.formValid }.missingFields.customFields.isEmpty())
    }

    @Test
    fun atMostThreeAttachmentsAreKept() {
        val (form, recorder) = form()
        // The first three picks are each awaited until that many are uploaded; the fourth is not,
        // since it is met with MaxReached while the count stays at 3.
        repeat(4) { i ->
            val file = File.createTempFile("note$i", ".txt").apply { writeText("note $i") }
            form.onAction(ContactFormAction.AttachmentSelected(Uri.fromFile(file)), ViewState.Idle)
            if (i < 3) recorder.await<ContactFormState.Form> { it.countUploadedAttachments() == i + 1 }
        }
        // Idles the main looper up to 100 times, stopping once MaxReached is recorded.
        repeat(100) { if (AttachmentState.MaxReached !in recorder.events) org.robolectric.shadows.ShadowLooper.idleMainLooper() }
        assertTrue(AttachmentState.MaxReached in recorder.events)
        assertEquals(3, (recorder.states.last { it is ContactFormState.Form } as ContactFormState.Form).countUploadedAttachments())
    }

    @Test
    fun filesPickedTogetherPastTheLimitStillStopTheNextPick() {
        val (form, recorder) = form()
        // All four picks are sent before any upload is awaited and all four are kept; the limit
        // shows at the next pick, which records MaxReached.
        val pick = { i: Int -> form.onAction(ContactFormAction.AttachmentSelected(Uri.fromFile(File.createTempFile("pick$i", ".txt"))), ViewState.Idle) }
        repeat(4, pick)
        recorder.await<ContactFormState.Form> { it.countUploadedAttachments() == 4 }
        pick(4)
        repeat(100) { if (AttachmentState.MaxReached !in recorder.events) org.robolectric.shadows.ShadowLooper.idleMainLooper() }
        assertTrue(AttachmentState.MaxReached in recorder.events)
    }
}
