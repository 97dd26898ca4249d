/*
 * Drives the compose-reply and conversation reducers, plus the reply screen's launcher, against
 * sdk.server. Each test instance gets a fresh SdkScreens and, through the conversation
 * initializer, stores the API config and opens one conversation on the server. reply builds
 * BeaconComposeReplyReducer from four Koin dependencies and loads its form with RetryAction; tests
 * then send actions and either wait on the Recorder for a state or idle the main looper until an
 * event appears. Assertions read recorded states and events as well as the server's messaging
 * threads, attachments and devices.
 */
package com.melvinia.beacon.internal.presentation.ui

import android.app.Activity
import android.net.Uri
import app.contactform.presentation.AttachmentState
import app.contactform.presentation.AttachmentsAction
import app.contactform.presentation.ContactFormResult
import app.contactform.presentation.ConversationAction
import app.contactform.presentation.ConversationStateResult
import app.contactform.presentation.ReplyAction
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationListItem
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationViewEvent
import com.melvinia.beacon.internal.presentation.ui.conversation.reply.BeaconComposeReplyReducer
import com.melvinia.beacon.internal.presentation.ui.conversation.reply.ComposeReplyActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.melvinia.beacon.Beacon
import com.melvinia.beacon.BeaconInitProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The reply and conversation reducers with the parts the SDK's Koin gives it, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    private val sdk = SdkScreens()

    @After
    fun tearDown() = sdk.close()

    /**
     * Initializers run in declaration order, so sdk exists before this block; the config is stored
     * first, then one message with custom field 7 is sent and the id from the response kept for
     * every test.
     */
    private val conversation = runBlocking {
        sdk.datastore.config = sdk.koin.get<ApiClient>().config()
        sdk.koin.get<ApiClient>().sendMessage(
            mapOf("email" to "ann@example.com", "name" to "Ann", "subject" to "Sync", "message" to "It won't sync",
                "customFields" to mapOf("7" to "Pixel"), "attachments" to emptyList<String>())
        )["id"] as String
    }

    private fun reply(): Pair<BeaconComposeReplyReducer, Recorder> {
        // The four dependencies are resolved by type from Koin; RetryAction with the conversation
        // loads the reply form, which is awaited before the pair is returned.
        val reducer = BeaconComposeReplyReducer(sdk.koin.get(), sdk.koin.get(), sdk.koin.get(), sdk.koin.get())
        val recorder = Recorder(reducer)
        reducer.onAction(ReplyAction.RetryAction(conversation), ViewState.Idle)
        recorder.await<ContactFormResult.Form>()
        return reducer to recorder
    }

    /**
     * Idles the main looper up to 100 times until the event is recorded; it never fails by itself,
     * so the assertion after it does.
     */
    private fun Recorder.awaitEvent(event: Any) = repeat(100) { if (event !in events) ShadowLooper.idleMainLooper() }

    @Test
    fun launcherOpensTheReplyScreenForTheConversation() {
        Robolectric.setupContentProvider(BeaconInitProvider::class.java)
        // The SDK is started and a Beacon built with the application before the launcher runs;
        // start must launch for result with request code 99.
        Beacon.Builder().withContext(RuntimeEnvironment.getApplication()).withBeaconId("beacon-demo-1").build()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ComposeReplyActivity.start(host, conversation)
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(99, started.requestCode)
        val screen = Robolectric.buildActivity(ComposeReplyActivity::class.java, started.intent).setup().get()
        // Twenty rounds of idling plus 20 ms sleeps let the screen's startup work run; the screen
        // must still be open afterwards.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        assertTrue(!screen.isFinishing)
    }

    @Test
    fun replyWithAttachmentReachesTheServer() {
        // Email and push token are set before the reducer is built; the token is later expected
        // among the server's registered devices.
        sdk.datastore.email = "ann@example.com"
        sdk.datastore.pushToken = "fcm-1"
        val (reducer, recorder) = reply()
        val file = File.createTempFile("log", ".txt").apply { writeText("sync log") }
        reducer.onAction(ReplyAction.AttachmentAddedAction(Uri.fromFile(file)), ViewState.Idle)
        // Waits until the file is uploaded, then takes the uploaded attachment out of the form
        // state to send with the reply.
        val form = recorder.await<ContactFormResult.Form> { it.countUploadedAttachments() == 1 }
        val attachment = ((form.attachments.values.single() as AttachmentState.UploadedAttachment).attachmentData
            as app.contactform.presentation.AttachmentData.Uploaded).attachment

        reducer.onAction(ReplyAction.SendReplyAction(conversation, "Here is the log", listOf(attachment)), ViewState.Idle)
        recorder.await<ContactFormResult.Idle>()
        // The reply is the conversation's last thread, and its attachment key points at stored
        // bytes equal to the file's text.
        val thread = sdk.server.messaging.threads.getValue(conversation).last()
        assertEquals("Here is the log", thread["body"])
        val key = (thread["attachments"] as List<Map<String, Any?>>).single()["key"]
        assertEquals("sync log", String(sdk.server.messaging.attachments.getValue(key as String).second))
        assertEquals("fcm-1", sdk.server.messaging.devices.single()["token"])
    }

    @Test
    fun draftComesBackAndEmptyReplyIsRefused() {
        val (first, recorder) = reply()
        // Saving a draft records AttachmentPickedEvent(true).
        first.onAction(ReplyAction.SaveDraftAction(conversation, "Half written"), ViewState.Idle)
        recorder.awaitEvent(ConversationEvent.AttachmentPickedEvent(true))
        assertTrue(ConversationEvent.AttachmentPickedEvent(true) in recorder.events)

        // A second reducer for the same conversation loads the saved draft; a reply of three
        // spaces records ReplyLoadingEvent yet leaves only the opening message on the server.
        val (second, again) = reply()
        assertEquals("Half written", (again.states.last() as ContactFormResult.Form).draft)
        second.onAction(ReplyAction.SendReplyAction(conversation, "   ", emptyList()), ViewState.Idle)
        again.awaitEvent(ConversationEvent.ReplyLoadingEvent)
        assertTrue(ConversationEvent.ReplyLoadingEvent in again.events)
        assertEquals(1, sdk.server.messaging.threads.getValue(conversation).size)
    }

    @Test
    fun deletedAttachmentLeavesTheForm() {
        val (reducer, recorder) = reply()
        val file = File.createTempFile("photo", ".jpg").apply { writeText("jpg") }
        reducer.onAction(ReplyAction.AttachmentAddedAction(Uri.fromFile(file)), ViewState.Idle)
        val key = recorder.await<ContactFormResult.Form> { it.attachments.isNotEmpty() }.attachments.keys.single()
        // UploadFailed with the attachment's key removes it from the form, which is then not
        // valid.
        reducer.onAction(AttachmentsAction.UploadFailed(key), ViewState.Idle)
        val form = recorder.await<ContactFormResult.Form> { it.attachments.isEmpty() }
        assertEquals(false, form.formValid)
    }

    @Test
    fun longConversationLoadsCollapsedThenPagesAndMarksRead() {
        // 24 replies plus the opening message make 25 threads; the newest is flagged unviewed on
        // the server so the load reports the conversation unread.
        runBlocking { repeat(24) { sdk.koin.get<ApiClient>().sendMessage(conversation, "Reply $it", emptyList()) } }
        val newest = sdk.server.messaging.threads.getValue(conversation).last().apply { this["customerViewed"] = false }
        val reducer = ConversationReducer(sdk.koin.get(), sdk.koin.get(), sdk.koin.get(), sdk.koin.get())
        val recorder = Recorder(reducer)

        reducer.onAction(ConversationAction.LoadConversation(conversation), ViewState.Idle)
        val loaded = recorder.await<ConversationStateResult.Loaded>().state
        // The first load has 7 items, with Reply 23 first, a Collapsed group of 5 at index 5 and
        // the opening message last, and more threads remain; the view then receives Collapsed.
        assertEquals(listOf(false, true, 7), listOf(loaded.isRead, loaded.hasMoreThreads, loaded.items.size))
        assertEquals("Reply 23", (loaded.items[0] as ConversationListItem.Item).item.body)
        assertEquals(5, (loaded.items[5] as ConversationListItem.Collapsed).items.size)
        assertEquals("It won't sync", (loaded.items[6] as ConversationListItem.Item).item.body)
        recorder.awaitEvent(ConversationViewEvent.Collapsed)
        assertTrue(ConversationViewEvent.Collapsed in recorder.events)

        reducer.onAction(ConversationAction.LoadPage(conversation, 2), ViewState.Idle)
        val page = recorder.await<ConversationStateResult.PageLoaded>()
        // Page 2 adds 10 items starting at Reply 13, and the view receives Expanded.
        assertEquals(listOf(10, "Reply 13"), listOf(page.addedItemCount, (page.items[0] as ConversationListItem.Item).item.body))
        recorder.awaitEvent(ConversationViewEvent.Expanded)
        assertTrue(ConversationViewEvent.Expanded in recorder.events)

        // MarkAsRead sets customerViewed on the server's thread; the loop polls in real time for
        // up to about 2 s.
        reducer.onAction(ConversationAction.MarkAsRead(newest["id"] as String), ViewState.Idle)
        repeat(100) { if (newest["customerViewed"] != true) Thread.sleep(20) }
        assertEquals(true, newest["customerViewed"])

        recorder.events.clear()
        // With earlier events cleared, Refresh must record exactly one Expanded event.
        reducer.onAction(ConversationAction.Refresh, ViewState.Idle)
        recorder.awaitEvent(ConversationViewEvent.Expanded)
        assertEquals(listOf(ConversationViewEvent.Expanded), recorder.events)
    }
}
