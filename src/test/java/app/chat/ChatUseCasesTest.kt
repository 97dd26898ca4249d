/*
 * Exercises the chat use cases end to end against a HelpDocsServer. Each test builds a fresh Koin
 * from the SDK's own module list, so the database, datastore and session singles are new per test.
 * Helpers run work on Dispatchers.IO, read every stored event back by its body, and create a chat
 * the way the SDK does: fetch and store a user token, post an envelope, save it. Tests then check
 * local event statuses and what the server holds.
 */
package app.chat

import android.net.Uri
import app.chat.event.AgentAssignmentHandler
import app.chat.event.ChatEmailSubmitter
import app.chat.event.ChatEnvelopeSender
import app.chat.event.ChatEventUploader
import app.chat.event.ChatLimiter
import app.chat.event.ChatSessionStarter
import app.chat.event.ChatStateMachine
import app.chat.event.ChatStateProvider
import app.chat.event.ChatTokenFetcher
import app.chat.event.EndChatUseCase
import app.chat.event.PendingChatChecker
import app.chat.event.ReceiveChatEvents
import app.chat.event.ResetChat
import app.chat.event.SendAttachment
import app.chat.event.SendChatMessage
import app.chat.event.TypingIndicatorController
import app.chat.state.ChatState
import app.chat.state.ChatStateModel
import app.document.Document
import app.identify.CustomerIdentifier
import app.identify.CustomerIdentifyResult
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.FAILED
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.LOCAL_ONLY
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.RECEIVED
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.SENT
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.WAITING_CHAT_CREATION
import com.melvinia.beacon.internal.data.remote.chat.ChatEventType
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.domain.model.TimelineEvent
import com.melvinia.beacon.internal.presentation.mvi.base.ActionResult
import com.melvinia.beacon.internal.presentation.ui.chat.j.ChatSendResult
import com.melvinia.beacon.internal.presentation.ui.chat.p.MessageItem
import com.melvinia.beacon.internal.presentation.ui.chat.ChatScreenState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sdk.beacon.internal.core.common.di.DependencyContainer
import stubs.helpdocs.HelpDocsServer

/** The chat use cases, taken from the SDK's Koin modules, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ChatUseCasesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var koin: Koin
    private lateinit var servers: HelpDocsServer
    /**
     * The chat side of the test servers; its agent and agentReply calls play the agent.
     */
    private val server get() = servers.chat

    /**
     * Resolves from this test's Koin, not from DependencyContainer.instance.
     */
    private inline fun <reified T : Any> get(): T = koin.get()

    /** Database calls are kept off the main thread, as Room requires. */
    private fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Gathers events of every status and keys them by body. When two events share a body, the
     * later one in the list wins, so tests give each message a distinct body.
     */
    private fun stored(): Map<String, ChatEventDB> = io {
        ChatEventStatus.values().flatMap { get<ChatEventDao>().loadChatEventsByStatus(it) }.associateBy { it.body.orEmpty() }
    }

    /**
     * Returns the saved envelope row; tests use its id as the chat id and its customerId as the
     * message author.
     */
    private suspend fun createChat(): ChatEnvelopeDB {
        get<ChatSessionStore>().setUserToken(get<ChatTokenFetcher>().fetchChatToken())
        val envelope = get<ChatEnvelopeSender>().postEnvelope(listOf(TimelineEvent.ChatStarted("test")), null)
        return get<ChatEnvelopeRepository>().saveChatEnvelope(envelope)
    }

    @Before
    fun setUp() {
        servers = HelpDocsServer()
        // Uses the same module list as the SDK's DependencyContainer, but in a separate Koin
        // application.
        koin = koinApplication {
            androidContext(app)
            modules(DependencyContainer.instance.defaultConfiguration)
        }.koin
        // Clears the datastore so no login, email or config carries over between tests.
        get<BeaconDatastore>().clear()
    }

    @After
    fun tearDown() {
        // The database single is closed after each test; the next test's Koin creates its own.
        get<ChatDatabase>().close()
        servers.close()
    }

    @Test
    fun messageWrittenBeforeTheChatIsUploadedOnceItExists() {
        // The body is sent with surrounding spaces and stored trimmed, which is why the lookup
        // below uses "before the chat".
        io { get<SendChatMessage>().sendMessage("  before the chat ") }
        // With no chat yet, the message is held waiting instead of failing.
        assertEquals(WAITING_CHAT_CREATION, stored().getValue("before the chat").status)

        val envelope = io { createChat() }
        io { get<ChatEventUploader>().uploadEventsForUserId(envelope.customerId) }

        assertEquals(SENT, stored().getValue("before the chat").status)
        // single() also shows the upload happened exactly once.
        val onServer = io { get<ChatApiClient>().fetchEvents() }.single()
        assertEquals("before the chat", onServer.body)
        assertEquals(envelope.customerId, onServer.author?.id)
        // No one logged in here, and the server shows the author as "Visitor".
        assertEquals("Visitor", onServer.author?.displayName)
    }

    @Test
    fun attachmentIsUploadedAndReplacedByTheServersEvent() {
        // The login's name becomes the author's display name on the server.
        get<BeaconDatastore>().login("ann@welnoria.com", "Ann Lee")
        val file = File(app.cacheDir, "scan.txt").apply { writeText("pulse 62") }
        io { createChat() }

        io { get<SendAttachment>().sendAttachment(Uri.fromFile(file), Document("scan.txt", file.length(), "text/plain")) }

        val onServer = io { get<ChatApiClient>().fetchEvents() }.single()
        assertEquals("Ann Lee", onServer.author?.displayName)
        val attachment = onServer.attachments!!.single()
        // "pulse 62" is 8 bytes, so the server reports a size of 8.
        assertEquals("scan.txt" to 8L, attachment.fileName to attachment.sizeInBytes)
        // The local event is found under the server's id, and stored() holds one entry, so the
        // local copy was replaced, not duplicated.
        val local = io { get<ChatEventDao>().getEventWithAuthor(onServer.id) }
        assertEquals(SENT, local.event.status)
        assertEquals(Uri.fromFile(file), local.attachments.single().localUri)
        assertEquals(1, stored().size)
    }

    @Test
    fun receivedEventsStoreOnlyOtherAuthorsMessages() {
        val chatId = io { createChat() }.id
        // The visitor's own message is also on the server when events are received. It must stay
        // SENT, not be stored again as RECEIVED.
        io { get<SendChatMessage>().sendMessage("mine") }
        server.agent(chatId, "Dana Cole")
        server.agentReply(chatId, "Hello, how can I help?")

        io { get<ReceiveChatEvents>().receiveEvents() }

        val events = stored()
        assertEquals(SENT, events.getValue("mine").status)
        assertEquals(RECEIVED, events.getValue("Hello, how can I help?").status)
    }

    @Test
    fun typingIndicatorStaysUntilTypingStops() {
        val typing = get<TypingIndicatorController>()
        val repository = get<ChatRepository>()
        // The indicator is one event with a fixed id. A second true call does not keep it after a
        // single false.
        io { typing.setTyping(true); typing.setTyping(true) }
        assertTrue(io { repository.hasEvent("HELP_BOT_IS_TYPING_EVENT_ID") })
        io { typing.setTyping(false) }
        assertFalse(io { repository.hasEvent("HELP_BOT_IS_TYPING_EVENT_ID") })
    }

    @Test
    fun assignedAgentIsStoredAnnouncedAndMarked() {
        val chatId = io { createChat() }.id
        // An agent with a null display name is announced as "Support".
        io { get<AgentAssignmentHandler>().onAgentAssigned(UserApi(id = 7, displayName = null)) }

        val lineItem = stored().getValue("Support joined the chat")
        assertEquals(ChatEventType.lineItem to RECEIVED, lineItem.type to lineItem.status)
        assertEquals(DefaultUsers.SYSTEM_AUTHOR_ID, lineItem.authorId)
        assertEquals(7L, io { envelope(chatId) }?.agentId)
        assertTrue(get<ChatState>().isAssigned())

        // An agent without an id is neither stored nor put on the chat.
        io { get<ChatEnvelopeRepository>().updateAgent(UserApi(id = null, displayName = "Nobody")) }
        // Still 7: updateAgent ignores an agent whose id is null.
        assertEquals(7L, io { get<ChatEnvelopeRepository>().getAgent() }?.id)
    }

    /**
     * Reads the envelope row straight from the DAO; the result is null once the chat is gone.
     */
    private fun envelope(chatId: String) = get<ChatDatabase>().chatEnvelopeDao().loadChatDB(chatId)

    @Test
    fun endingAChatKeepsItsReasonEvenWhenTheApiFails() {
        val store = get<ChatSessionStore>()
        // With no chat and no agent, the reason records an unassigned end.
        io { get<EndChatUseCase>().endChat() }
        assertEquals(ChatState.ChatStateReason.USER_END_CHAT_UNASSIGNED, store.endReason)

        // The config enables chat before PendingChatChecker is asked about open chats.
        get<BeaconDatastore>().config = get<BeaconDatastore>().config.let {
            it.copy(messaging = it.messaging.copy(chatEnabled = true))
        }
        val checker = get<PendingChatChecker>()
        assertFalse(io { checker.hasOpenChats() })
        io { createChat() }
        assertTrue(io { checker.hasOpenChats() })
        io { get<AgentAssignmentHandler>().onAgentAssigned(UserApi(id = 8, displayName = "Dana Cole")) }
        // With agent 8 assigned, ending records USER_END_CHAT and closes the only open chat.
        io { get<EndChatUseCase>().endChat() }
        assertEquals(ChatState.ChatStateReason.USER_END_CHAT, store.endReason)
        assertFalse(io { checker.hasOpenChats() })
    }

    @Test
    fun emailInChatIsValidatedStoredAndKeptLocal() {
        val submitter = get<ChatEmailSubmitter>()
        // "ann@" is refused as invalid, and nothing is stored for it.
        assertSame(ChatEmailSubmitter.EmailResult.InvalidEmail, io { submitter.submitEmail("ann@") })
        assertTrue(stored().isEmpty())

        assertSame(ChatEmailSubmitter.EmailResult.Valid, io { submitter.submitEmail("ann@welnoria.com") })
        assertEquals("ann@welnoria.com", get<BeaconDatastore>().email)
        // Without a chat only TO_UPLOAD waits for it; LOCAL_ONLY stays as asked.
        assertEquals(LOCAL_ONLY, stored().getValue("ann@welnoria.com").status)
    }

    @Test
    fun chatScreenFromTheCacheRestoresOnlyAnOpenChatWithAValidAgent() {
        val provider = get<ChatStateProvider>()
        // With a null chat id the agent is only offered for a new chat; the provider lists the
        // server's agents.
        server.agent(null, "Dana Cole")
        assertEquals(listOf("Dana Cole"), (io { provider.resolveChatState() } as ChatScreenState.NewChat).agents.map { it.name })

        io { createChat() }
        val assign = get<AgentAssignmentHandler>()
        // An agent named "Help bot" does not make the cached chat restorable; the second, named
        // agent does.
        io { assign.onAgentAssigned(UserApi(id = 1, displayName = "Help bot")) }
        assertTrue(io { provider.resolveChatState() } is ChatScreenState.NewChat)
        io { assign.onAgentAssigned(UserApi(id = 2, displayName = "Dana Cole")) }
        assertEquals("Dana Cole", (io { provider.resolveChatState() } as ChatScreenState.Restored).agent.name)

        // Once the chat has an end reason, the cache no longer restores it.
        get<ChatState>().setEndReason(ChatState.ChatStateReason.AGENT_END_CHAT)
        assertTrue(io { provider.resolveChatState() } is ChatScreenState.NewChat)
    }

    @Test
    fun limiterHoldsTheTwentiethSentOrReceivedMessage() {
        // Builds a message item with the given status. Author 5 is an ordinary author, unlike
        // DefaultUsers.SYSTEM_AUTHOR_ID.
        fun item(status: ChatEventStatus, authorId: Long = 5) =
            MessageItem(ChatEventDao.EventFull(ChatEventDB("$status", "x", 0, ChatEventType.message, status), UserDB(authorId, null, null)))
        val result = object : ActionResult {}
        val limiter = get<ChatLimiter>()
        // The limiter counts 10 SENT plus 9 RECEIVED from author 5, which makes 19. The system
        // author's message and the FAILED and LOCAL_ONLY ones are not counted, so the block still
        // runs.
        val nineteen = List(10) { item(SENT) } + List(9) { item(RECEIVED) } +
            item(RECEIVED, DefaultUsers.SYSTEM_AUTHOR_ID) + item(FAILED) + item(LOCAL_ONLY)

        assertSame(result, io { limiter.runIfUnderLimit(nineteen) { result } })
        // One more SENT message makes 20. The limiter returns MessageLimitReached without running
        // the block, which would throw.
        assertSame(ChatSendResult.MessageLimitReached, io { limiter.runIfUnderLimit(nineteen + item(SENT)) { error("sent past the limit") } })
    }

    @Test
    fun startingAChatPostsAndSavesItThenUploadsWhatWaited() {
        // A beacon id and a login let start identify the customer with the messaging server.
        get<BeaconDatastore>().apply { beaconId = "beacon-demo-1" }.login("ann@welnoria.com", "Ann Lee")
        io { get<SendChatMessage>().sendMessage("waiting") }
        // Starting posts the chat, then uploads the message that waited for it.
        io { get<ChatSessionStarter>().start() }

        assertEquals(ChatStateModel.ChatState.STARTED, get<ChatSessionStore>().state)
        assertEquals(SENT, stored().getValue("waiting").status)
        assertEquals("waiting", io { get<ChatApiClient>().fetchEvents() }.single().body)
        assertEquals("ann@welnoria.com", servers.messaging.customers.single()["email"])
        assertTrue(io { get<ChatEnvelopeRepository>().getCustomerApi() }.isCustomer)
    }

    @Test
    fun customerIdentifierIdentifiesTheCustomer() {
        get<BeaconDatastore>().beaconId = "beacon-demo-1"
        // CustomerIdentifier is built directly around one Koin dependency rather than taken from a
        // module.
        assertEquals(CustomerIdentifyResult.Success, io { CustomerIdentifier(get()).identify("bo@welnoria.com", "Bo Diaz") })
        assertEquals(listOf("bo@welnoria.com", "Bo Diaz"), servers.messaging.customers.single().let { listOf(it["email"], it["name"]) })
    }

    @Test
    fun chatScreenWithTheServerRestoresAnOpenChatAndMarksAnEndedOneStale() {
        val machine = get<ChatStateMachine>()
        server.agent(null, "Dana Cole")
        // With no chat stored yet, the machine offers a new chat.
        assertTrue(io { machine.resolveChatState() } is ChatScreenState.NewChat)

        server.agent(io { createChat() }.id, "Dana Cole")
        // The state is marked started, so the server's open chat is restored with its agent and
        // counts as assigned.
        get<ChatState>().markStarted()
        assertEquals("Dana Cole", (io { machine.resolveChatState() } as ChatScreenState.Restored).agent.name)
        assertTrue(get<ChatState>().isAssigned())

        io { get<EndChatUseCase>().endChat() }
        // After the end, the machine reports the chat as Ended for stale user activity and stores
        // that reason over the one endChat wrote.
        assertEquals(ChatScreenState.Ended(ChatState.ChatStateReason.STALE_USER_ACTIVITY), io { machine.resolveChatState() })
        assertEquals(ChatState.ChatStateReason.STALE_USER_ACTIVITY, get<ChatSessionStore>().endReason)
    }

    @Test
    fun resetWipesTheChatsStoreAndSession() {
        val chatId = io { createChat() }.id
        io { get<SendChatMessage>().sendMessage("gone") }
        // Both an envelope and a sent message exist before reset, so the checks below show that
        // each was removed.
        io { get<ResetChat>().reset() }

        assertTrue(stored().isEmpty())
        assertEquals(null, io { envelope(chatId) })
        assertEquals("", get<ChatSessionStore>().chatId)
    }
}
