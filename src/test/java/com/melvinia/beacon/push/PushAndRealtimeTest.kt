/*
 * Runs the SDK's push and realtime paths under Robolectric against in-process stubs. A chat server
 * is mounted on a JDK HttpServer at the port of the beacon.BASE_API_URL property, and a realtime
 * server is keyed by the build's app key. Every test rebuilds the static DependencyContainer for
 * its fresh application and starts a chat through the real token and chat clients. It then drives
 * a push handler, the notification manager, the realtime service, the channel authorizer or the
 * public push processor. Finally it checks active notifications, the local event store and the
 * stub server. tearDown stops both servers.
 */
package com.melvinia.beacon.push

import android.app.Notification
import com.melvinia.beacon.chat.waitFor
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.app.RemoteInput
import app.chat.ChatRepository
import app.chat.ChatEnvelopeRepository
import app.chat.ChatSessionStore
import app.chat.event.RealtimeSync
import app.chat.event.push.AgentReplyPushHandler
import app.notification.model.ChatReplyNotification
import app.notification.push.ChatNotificationManager
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.ChatTokenClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.presentation.ui.chat.ChatActivityMonitor
import com.melvinia.beacon.ui.BeaconPushNotificationsProcessor
import com.melvinia.beacon.ui.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import sdk.beacon.internal.core.common.di.DependencyContainer
import stubs.pusher.PusherServer
import stubs.server.ChatServer

@RunWith(RobolectricTestRunner::class)
class PushAndRealtimeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val chatServer = ChatServer()
    /**
     * The port is taken from the configured base URL so that the SDK's requests reach this server;
     * a backlog of 0 means the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("localhost", URI(System.getProperty("beacon.BASE_API_URL")).port), 0)
    private val realtime = PusherServer(BuildConfig.PUSHER_APP_KEY, "test-secret")
    /**
     * This is a getter, not a stored value, so each use reads the container as setUp initialized
     * it rather than as it stood when the field was built.
     */
    private val koin get() = DependencyContainer.instance.koin
    /**
     * The list is read anew on every access, so each assertion sees only the notifications active
     * at that moment.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }

    @Before
    fun setUp() {
        // The chat stub serves under /v1/ and is handed the realtime stub, which the realtime test
        // relies on to receive agent replies.
        chatServer.register(http, "/v1/")
        chatServer.realtime = realtime
        http.start()
        realtime.start()
        // The container is static; each test's application gets a new one.
        DependencyContainer::class.java.getDeclaredField("application").apply { isAccessible = true }.set(DependencyContainer.instance, null)
        // initialize rebuilds the dependency graph for this test's application, which the
        // reflective reset above allows.
        DependencyContainer.instance.initialize(app, DependencyContainer.instance.defaultConfiguration)
    }

    @After
    fun tearDown() {
        http.stop(0)
        realtime.stop()
    }

    /** A chat "chat-1" started by an anonymous customer, as the chat use cases leave it. */
    private fun startChat() = io {
        // The anonymous token is stored in the session store before createChat runs, so the chat
        // is created with it in place.
        koin.get<ChatSessionStore>().setUserToken(koin.get<ChatTokenClient>().fetchAnonymousToken())
        koin.get<ChatEnvelopeRepository>().saveChatEnvelope(koin.get<ChatApiClient>().createChat("chat-1", "Help", emptyList(), null))
    }

    /**
     * Runs suspend code on Dispatchers.IO and blocks the calling test thread until the result is
     * ready, keeping network calls off the test's own thread.
     */
    private fun <T> io(block: suspend () -> T): T = runBlocking { withContext(Dispatchers.IO) { block() } }

    @Test
    fun agentReplyInBackgroundIsNotifiedFetchedAndAnsweredFromTheNotification() {
        startChat()
        chatServer.agent("chat-1", "Mia")
        val eventId = chatServer.agentReply("chat-1", "How can I help?")
        val handler = koin.get<AgentReplyPushHandler>()

        // A reply for a chat id that was never started must post nothing.
        io { handler.handleAgentReply(ChatReplyNotification("other-chat", "x", "Not ours")) }
        assertTrue(notifications.isEmpty())

        // A reply for chat-1 with the server's event id is both shown and stored, as the hasEvent
        // check shows.
        io { handler.handleAgentReply(ChatReplyNotification("chat-1", eventId, "How can I help?", "Mia", "Mia")) }
        // A second reply for the same chat goes straight to the notification manager. It must join
        // the same single notification as its second message rather than post its own.
        koin.get<ChatNotificationManager>().showChatReply(ChatReplyNotification("chat-1", "e2", "Still there?", null, "Mia"))
        assertTrue(io { koin.get<ChatRepository>().hasEvent(eventId) })
        val shown = notifications.single()
        // EXTRA_MESSAGES holds one Bundle per message, and its "text" entry is the message body.
        val messages = shown.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.map { (it as Bundle).getCharSequence("text").toString() }
        assertEquals(listOf("How can I help?", "Still there?"), messages)
        assertEquals(listOf("Mark as read", "Reply"), shown.actions.map { it.title.toString() })

        // Builds the intent the system would deliver after the user types into the Reply action,
        // with the typed text stored under replyKey.
        val typed = Intent().also { RemoteInput.addResultsToIntent(shown.actions[1].remoteInputs, it, Bundle().apply { putCharSequence(ChatNotificationManager.replyKey, "Yes, thanks") }) }
        // Sending the reply is asynchronous, so the checks below poll: first for the text on the
        // server's event list, then for the notification to be removed.
        shown.actions[1].actionIntent.send(app, 0, typed)
        waitFor("the reply on the server") { io { koin.get<ChatApiClient>().fetchEvents() }.any { it.body == "Yes, thanks" } }
        waitFor("the notification cleared") { notifications.isEmpty() }
    }

    @Test
    fun agentReplyWhileTheChatIsInTheForegroundIsOnlyStored() {
        startChat()
        chatServer.agent("chat-1", "Mia")
        val eventId = chatServer.agentReply("chat-1", "Hi")
        // With the chat screen marked as in the foreground, the handler stores the event but posts
        // no notification.
        koin.get<ChatActivityMonitor>().setInForeground(true)
        io { koin.get<AgentReplyPushHandler>().handleAgentReply(ChatReplyNotification("chat-1", eventId, "Hi")) }
        assertTrue(notifications.isEmpty())
        assertTrue(io { koin.get<ChatRepository>().hasEvent(eventId) })
    }

    @Test
    fun realtimeAgentMessageLandsInTheStoreAndTheCustomerIsPresent() {
        startChat()
        val service = koin.get<PusherService>()
        service.connectToChat()
        // Both conditions must hold before the agent replies, so that the realtime event is
        // published while the service is subscribed to chat-1's private channel.
        waitFor("the chat's channel") { realtime.subscribers("private-chat-chat-1") == 1 && service.isConnected() }
        chatServer.agent("chat-1", "Mia")
        val eventId = chatServer.agentReply("chat-1", "Live hello")
        waitFor("the realtime event in the store") { io { koin.get<ChatRepository>().hasEvent(eventId) } }

        // Enabling realtime sync is what must put the customer on their presence channel. The
        // channel is named after the id from getCustomerApi, and the only member must be that id.
        io { koin.get<RealtimeSync>().setRealtimeEnabled(true) }
        val customer = io { koin.get<ChatEnvelopeRepository>().getCustomerApi().id }
        waitFor("the customer's presence") { realtime.members("presence-customer-$customer") == listOf("$customer") }
    }

    @Test
    fun authorizerRecordsARefusedChannel() {
        startChat()
        val authorizer = koin.get<PusherAuthorizer>()
        // Another chat's channel is refused with an empty string and recorded as a failure.
        // clearFailures resets that record, and chat-1's own channel then gets a JSON body with an
        // "auth" key and adds no failure.
        assertEquals("", authorizer.authorize("private-chat-someone-else", "1.2"))
        assertTrue(authorizer.hasFailures())
        authorizer.clearFailures()
        assertTrue(authorizer.authorize("private-chat-chat-1", "1.2")!!.contains("\"auth\""))
        assertFalse(authorizer.hasFailures())
    }

    @Test
    fun eachPayloadKindThroughProcessGivesItsNotification() {
        startChat()
        chatServer.agent("chat-1", "Mia")
        val eventId = chatServer.agentReply("chat-1", "Hi")
        val processor = BeaconPushNotificationsProcessor()
        // push adds origin=beacon to every payload. The bare call below lacks it and is refused,
        // and so is an unknown type.
        fun push(vararg data: Pair<String, String>) = processor.process(app, mapOf("origin" to "beacon", *data))
        fun shown() = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to it.actions.orEmpty().size }

        assertFalse(processor.process(app, mapOf("type" to "chatReply", "chatId" to "chat-1")))
        assertFalse(push("type" to "unknown"))
        assertTrue(push("type" to "chatReply", "chatId" to "chat-1", "eventId" to eventId, "message" to "Hi", "agentName" to "Mia"))
        assertTrue(push("type" to "chatEnded", "chatId" to "chat-1", "message" to "Mia ended the chat"))
        // After chatReply and then chatEnded, only one notification is active: the chat-ended one,
        // without actions, in place of the reply.
        assertEquals(listOf("Chat ended" to 0), shown())
        assertTrue(push("type" to "chatInactivity", "chatId" to "chat-1", "message" to "Still there?"))
        assertTrue(push("type" to "conversationReply", "conversationId" to "42", "title" to "Re: Sync", "body" to "Fixed"))
        // chatInactivity in turn takes the chat notification's place. The conversation reply sits
        // alongside it with its two actions.
        assertEquals(setOf("Are you still there?" to 0, "Re: Sync" to 2), shown().toSet())

        // Each conversation's notification opens, and replies to, its own conversation.
        assertTrue(push("type" to "conversationReply", "conversationId" to "43", "title" to "Re: Login", "body" to "Done"))
        // Only conversation notifications carry two actions. For each of them, the content intent
        // and the first action's intent must both carry that notification's own conversation id.
        val opened = notifications.filter { it.actions.orEmpty().size == 2 }.map { n ->
            listOf(n.contentIntent, n.actions[0].actionIntent).map { shadowOf(it).savedIntent.getStringExtra("com.melvinia.beacon.EXTRA_CONVERSATION_ID") } }
        assertEquals(setOf(listOf("42", "42"), listOf("43", "43")), opened.toSet())
    }
}
