/*
 * Runs a script of steps that drive the SDK as a host app would, against the HelpDocsServer test
 * servers, and prints each step's result. A step's first word picks the target: the builder, a
 * static Beacon method, the repository or datastore through reflection, a chat use case from the
 * SDK's Koin, or a screen reducer. The rest of the step is a JSON list of arguments. Failures are
 * printed rather than thrown, so a script keeps going, and later steps rely on state left by
 * earlier ones, such as a started chat or a sent form.
 */
package com.melvinia.beacon

import android.net.Uri
import app.contactform.presentation.AttachmentMapper
import app.contactform.presentation.ContactFormAction
import app.contactform.presentation.ContactFormResult
import app.contactform.presentation.ContactFormState
import app.contactform.presentation.FormFieldValues
import app.contactform.presentation.HomeBeaconAction
import app.contactform.presentation.HomeViewState
import app.contactform.presentation.ReplyAction
import beacon.sdk.core.impl.ui.model.HomeResult
import com.melvinia.beacon.internal.presentation.mvi.base.ViewState
import com.melvinia.beacon.internal.presentation.ui.Recorder
import com.melvinia.beacon.internal.presentation.ui.conversation.reply.BeaconComposeReplyReducer
import com.melvinia.beacon.internal.presentation.ui.home.HomeReducer
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageReducer
import app.chat.ChatEnvelopeRepository
import app.chat.ChatSessionStore
import app.chat.event.AgentAssignmentHandler
import app.chat.event.ChatEmailSubmitter
import app.chat.event.ChatSessionStarter
import app.chat.event.ChatLimiter
import app.data.api.DataSource
import app.chat.event.EndChatUseCase
import app.chat.event.ReceiveChatEvents
import app.chat.event.SendAttachment
import app.chat.event.SendChatMessage
import app.chat.event.TypingIndicatorController
import app.document.Document
import com.melvinia.beacon.internal.core.data.MoshiParser
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.presentation.mvi.base.ActionResult
import com.melvinia.beacon.internal.presentation.ui.chat.j.ChatSendResult
import com.melvinia.beacon.internal.presentation.ui.chat.p.MessageItem
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.ParameterizedType
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import sdk.beacon.internal.core.common.di.DependencyContainer
import stubs.helpdocs.HelpDocsServer
import stubs.pusher.PusherServer
import stubs.server.ChatServer

/**
 * The SDK's example run: drives the SDK as a host app does, against the help-docs stand-in.
 * Steps come from -Dexample, separated by ';': `build [json args]` runs Beacon.Builder with the
 * app's context, beacon id and logs flag; `Beacon.method [json args]` calls a static method of the
 * facade, `repo.method …` one of Beacon.getRepositoryInstance(), `datastore.method …` one of the
 * SDK's datastore (to show what was stored), `chat.step …` a chat step (see [chat]), `home`, `form`, `reply`
 * the home, contact-form and reply screens' reducers (see [screen]). Each step prints its result or
 * what it threw.
 * Run: mvn -q test -Dtest=BeaconExampleRun -Dexample='build "beacon-demo-1"; repo.searchArticles "reading"'
 */
@RunWith(RobolectricTestRunner::class)
class BeaconExampleRun {
    /**
     * Robolectric's application, passed to the SDK as its context.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Id returned by the last agentReply step; push uses it as the payload's default eventId.
     */
    private var lastAgentEvent = ""

    @Test
    fun run() = HelpDocsServer().use {
        // The built-in script runs when -Dexample is not given.
        val script = System.getProperty("example") ?: DEFAULT
        // Steps are split on every ';', so no argument may contain one.
        script.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val name = step.substringBefore(' ')
            // Everything after the first space is wrapped in brackets and parsed as a JSON list.
            // For example, `identify "a", "b"` gives ["a", "b"], and a step with no space gives an
            // empty list. Moshi reads JSON numbers as Double.
            val args = MoshiParser.adapter(List::class.java, Any::class.java).fromJson("[${step.substringAfter(' ', "")}]")!!
            val result = try {
                // Names are checked in order: build, repo., datastore., chat., the screen names,
                // and otherwise a static method of the Beacon facade.
                when {
                    // Logs are enabled only when the second argument is a literal true.
                    name == "build" -> Beacon.Builder().withContext(app).withBeaconId(args[0] as String)
                        .withLogsEnabled(args.getOrNull(1) == true).build().let { "built" }
                    name.startsWith("repo.") -> call(Beacon.getRepositoryInstance(), name, args)
                    name.startsWith("datastore.") -> call(Beacon.datastore(), name, args)
                    name.startsWith("chat.") -> chat(it.chat, name.substringAfter('.'), args)
                    name in listOf("home", "form", "reply") -> screen(it, name, args[0] as String)
                    else -> call(null, name, args)
                }
            } catch (e: InvocationTargetException) {
                // Reflective calls wrap the method's own exception, so it is unwrapped to print
                // what the SDK threw.
                e.targetException
            } catch (e: RuntimeException) {
                // Only runtime exceptions are printed; any other exception ends the run.
                e
            }
            // Lists print their size and then one item per line; a null result prints "done".
            println("> $step\n  " + when (result) {
                is Throwable -> "threw ${result.javaClass.simpleName}: ${result.message}"
                is List<*> -> "${result.size} items" + result.joinToString("") { "\n  - $it" }
                else -> result ?: "done"
            })
        }
    }

    /**
     * The chat's use cases, taken from the SDK's Koin: start (ChatSessionStarter.start: email gate, identify, push
     * registration, token, chat posted and saved, waiting messages uploaded, state marked), send text [count], attach name
     * text, email, typing on, receive, limited text (a send through the 20-message limiter), end, events (the
     * stored ones). agent name and agentReply text play the chat server's agent; agent then hands the agent to the
     * SDK as assigned. realtime connects the SDK's realtime service to the Pusher stand-in, which the chat server
     * then sends its agent replies through. push {payload} hands a push payload (with this chat's id and last agent
     * event, unless given) to BeaconPushNotificationsProcessor and prints the notifications then active.
     */
    private fun chat(server: ChatServer, step: String, args: List<Any?>): Any? = runBlocking(Dispatchers.IO) {
        // As the SDK's entry points do (the manifest's provider does not run under Robolectric)
        val koin = DependencyContainer.instance.run { initialize(app, defaultConfiguration); koin }
        // initialize keeps the first Koin, so every chat and screen step shares one SDK graph for
        // the whole run.
        val store = koin.get<ChatSessionStore>()
        val dao = koin.get<ChatEventDao>()
        // Events of every status, ordered by creation time, each reloaded with its author and
        // attachments.
        val stored = { ChatEventStatus.values().flatMap { dao.loadChatEventsByStatus(it) }.sortedBy { it.createdAt }.map { dao.getEventWithAuthor(it.id) } }
        // Numeric args arrive as Double, so send's count is converted: chat.send "note", 15 sends
        // the text 15 times. agent and agentReply act on the chat server first, then agent hands
        // the fetched agent to the SDK. agentReply waits up to 40 × 50 ms = 2 s for a realtime
        // reply to be stored.
        when (step) {
            "start" -> {
                // Later steps read the chat id this leaves in the session store.
                koin.get<ChatSessionStarter>().start()
                // Reads the saved envelope from the cache; the !! fails the step if start saved
                // none.
                val envelope = koin.get<ChatEnvelopeRepository>().getChatEnvelope(DataSource.CACHE)!!
                "chat ${envelope.id} for customer ${envelope.customerId}, ${store.state}"
            }
            "send" -> repeat((args.getOrNull(1) as Double?)?.toInt() ?: 1) { koin.get<SendChatMessage>().sendMessage(args[0] as String) }
            "attach" -> File(app.cacheDir, args[0] as String).apply { writeText(args[1] as String) }
                .let { koin.get<SendAttachment>().sendAttachment(Uri.fromFile(it), Document(it.name, it.length(), "text/plain")) }
            "email" -> koin.get<ChatEmailSubmitter>().submitEmail(args[0] as String).javaClass.simpleName
            "typing" -> koin.get<TypingIndicatorController>().setTyping(args[0] as Boolean)
            "agent" -> server.agent(store.chatId, args[0] as String)
                .let { koin.get<AgentAssignmentHandler>().onAgentAssigned(koin.get<ChatApiClient>().fetchChat(store.chatId).agent!!) }
            "agentReply" -> server.agentReply(store.chatId, args[0] as String).also { id ->
                lastAgentEvent = id
                // Over realtime the reply is stored as it arrives.
                repeat(40) { if (server.realtime != null && !koin.get<app.chat.ChatRepository>().hasEvent(id)) Thread.sleep(50) }
            }
            "push" -> {
                // A push payload as the host app's messaging service hands it on; this chat's id and last agent event.
                val data = mapOf("origin" to "beacon", "chatId" to store.chatId, "eventId" to lastAgentEvent) + (args[0] as Map<String, String>)
                // Payload keys given in the step override these defaults, since the right-hand map
                // wins in +. For example, "origin": "another-sdk" replaces "beacon".
                val handled = com.melvinia.beacon.ui.BeaconPushNotificationsProcessor().process(app, data)
                "handled: $handled" + app.getSystemService(android.app.NotificationManager::class.java).activeNotifications.joinToString("") {
                    // Title and text come from the standard notification extras, followed by the
                    // titles of any actions.
                    val extras = it.notification.extras
                    "\n  - ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")} " +
                        it.notification.actions.orEmpty().map { a -> a.title }
                }
            }
            "realtime" -> {
                // Reuses the Pusher test server if one is already set; otherwise it starts one
                // keyed with the SDK's app key.
                val realtime = server.realtime ?: PusherServer(com.melvinia.beacon.ui.BuildConfig.PUSHER_APP_KEY, "example-secret").apply { start() }
                server.realtime = realtime
                koin.get<com.melvinia.beacon.internal.data.realtime.pusher.PusherService>().connectToChat()
                // The channel name is built from the session's chat id, so this step only finds a
                // subscriber after start.
                val channel = "private-chat-${store.chatId}"
                // Waits up to 100 × 50 ms = 5 s for the SDK's subscription to appear.
                repeat(100) { if (realtime.subscribers(channel) == 0) Thread.sleep(50) }
                "${realtime.subscribers(channel)} subscriber on $channel"
            }
            "receive" -> koin.get<ReceiveChatEvents>().receiveEvents()
            "limited" -> koin.get<ChatLimiter>().runIfUnderLimit(stored().map(::MessageItem)) {
                // The send runs only when under the limit. The result is checked by identity
                // against MessageLimitReached to tell the two outcomes apart.
                koin.get<SendChatMessage>().sendMessage(args[0] as String)
                object : ActionResult {}
            }.let { if (it === ChatSendResult.MessageLimitReached) "held: limit reached" else "sent" }
            "end" -> koin.get<EndChatUseCase>().endChat().let { "ended: ${store.endReason}" }
            "events" -> stored().map {
                "${it.event.status} ${it.event.type} \"${it.event.body}\" by ${it.author?.displayName ?: it.author?.id}" +
                    it.attachments.joinToString("") { a -> " [${a.fileName}, ${a.sizeInBytes} bytes, ${a.localUri}]" }
            }
            else -> error("unknown chat step $step")
        }.takeIf { it != Unit }
    }

    /**
     * home term: loads the home screen (agents, suggested articles) and searches term; form email: sends the
     * contact form with that email, then shows what the replacement holds; reply text: replies with text and a
     * file to the last conversation the form opened, then shows its threads.
     */
    private fun screen(server: HelpDocsServer, step: String, arg: String): Any? {
        // Uses the same shared Koin as the chat steps.
        val koin = DependencyContainer.instance.run { initialize(app, defaultConfiguration); koin }
        return when (step) {
            "home" -> koin.get<HomeReducer>().let { home ->
                val screen = Recorder(home)
                // Loads the home screen, then waits for the Ready state the Recorder captured.
                home.onAction(HomeBeaconAction.Load(""), ViewState.Idle)
                val ready = screen.await<HomeViewState.Ready>()
                home.onAction(HomeBeaconAction.Search(arg, 5), ViewState.Idle)
                // The search result arrives inside a HomeViewState.Failed whose
                // articlesError.result is Found, and the await waits for that state.
                val found = screen.await<HomeViewState.Failed> { it.articlesError.result is HomeResult.Found }.articlesError.result as HomeResult.Found
                listOf("agents ${ready.content.agents.items.map { it.name }}", "articles ${(ready.articles as HomeViewState.Articles.Success).articles.map { it.title }}",
                    "search \"$arg\": ${found.articles.map { it.title }}")
            }
            "form" -> koin.get<SendMessageReducer>().let { form ->
                val screen = Recorder(form)
                // The form is opened through ContactFormAction.Close, whose result is the Form
                // state awaited next.
                form.onAction(ContactFormAction.Close, ViewState.Idle)
                screen.await<ContactFormState.Form>()
                // The number of states recorded so far; the outcome must come after them.
                val before = screen.states.size
                // arg is the email, and custom field 7 gets "Pixel".
                form.onAction(ContactFormAction.SendMessage(FormFieldValues(arg, "Ann", "Sync", "My watch won't sync", mapOf(7 to "Pixel"), emptyList())), ViewState.Idle)
                // Takes the first newly recorded state that is not Loading.
                val result = screen.await<ViewState> { screen.states.indexOf(it) > before && it !is ViewState.Loading }
                // A Form state after sending means the form was refused, so its missing fields are
                // shown; the server's messages follow.
                listOf(if (result is ContactFormState.Form) "refused, missing ${result.missingFields}" else "sent") + server.messaging.messages
            }
            else -> BeaconComposeReplyReducer(koin.get(), koin.get(), koin.get(), koin.get()).let { reply ->
                val conversation = server.messaging.messages.last()["conversationId"] as String
                val screen = Recorder(reply)
                // RetryAction with the conversation id loads the reply form.
                reply.onAction(ReplyAction.RetryAction(conversation), ViewState.Idle)
                screen.await<ContactFormResult.Form>()
                val file = File.createTempFile("sync-log", ".txt").apply { writeText("sync failed at 10:02") }
                reply.onAction(ReplyAction.AttachmentAddedAction(Uri.fromFile(file)), ViewState.Idle)
                // Waits until the file shows as uploaded before sending the reply.
                val form = screen.await<ContactFormResult.Form> { it.countUploadedAttachments() == 1 }
                reply.onAction(ReplyAction.SendReplyAction(conversation, arg, AttachmentMapper.toAttachments(form.attachments)), ViewState.Idle)
                // Prints the final state's class, then each reply body and its attachments as the
                // server holds them.
                listOf(screen.await<ViewState> { it is ContactFormResult.Idle || it is ViewState.Failure }.javaClass.simpleName) +
                    server.messaging.threads.getValue(conversation).map { "${it["body"]} ${it["attachments"]}" }
            }
        }
    }

    /**
     * Calls a method by reflection, converting the JSON arguments to its declared parameter types.
     */
    private fun call(target: Any?, step: String, args: List<Any?>): Any? {
        // A null target means a static method of Beacon.
        val type = target?.javaClass ?: Beacon::class.java
        // Takes the first public method with that name and argument count; overloads with the same
        // count are picked in getMethods order.
        val method = type.methods.first { it.name == step.substringAfter('.') && it.parameterCount == args.size }
        // Each argument is written back to JSON and read with an adapter for the parameter's type,
        // so a Map<String, String> parameter receives a Map and a String parameter a String.
        val values = method.genericParameterTypes.mapIndexed { i, t ->
            val raw = (if (t is ParameterizedType) t.rawType else t) as Class<*>
            // Type arguments are cast to Class, so only parameters whose type arguments are plain
            // classes are handled.
            val typeArgs = (t as? ParameterizedType)?.actualTypeArguments?.map { it as Class<*> } ?: emptyList()
            MoshiParser.adapter(raw, *typeArgs.toTypedArray())
                .fromJson(args[i]?.let { MoshiParser.adapter(Any::class.java).toJson(it) } ?: "null")
        }
        // Exceptions thrown by the method come out wrapped in InvocationTargetException, which
        // run() unwraps.
        return method.invoke(target, *values.toTypedArray())
    }

    companion object {
        /**
         * Default script: it sets up and identifies the user, edits attributes, the prefilled form
         * and overrides, and queries articles. After logout it runs a whole chat, including each
         * push type and the limiter. It ends with the home, form and reply screens, where reply
         * uses the conversation of the last form message sent.
         */
        val DEFAULT = """
            Beacon.beaconId; build ""; build "beacon-demo-1"; Beacon.beaconId; Beacon.version;
            Beacon.email; Beacon.identify "ann@example.com", "Ann Lee"; Beacon.email;
            Beacon.identify "ann@example.com", "Ann Lee", "Welnoria", "Coach", "not a url"; datastore.getBeaconUser;
            Beacon.identify "ann@example.com", "Ann Lee", "Welnoria", "Coach", "https://example.com/ann.png";
            Beacon.addAttributeWithKey "plan", "gold"; Beacon.addAttributeWithKey "device", "pixel 8";
            Beacon.removeAttribute "device"; datastore.getBeaconUser;
            Beacon.setSessionAttributes {"screen": " home ", "": "x", "step": "2"}; datastore.getSessionAttributes;
            Beacon.setSessionAttributes {"a1":"1","a2":"2","a3":"3","a4":"4","a5":"5","a6":"6","a7":"7","a8":"8","a9":"9","a10":"10","a11":"11","a12":"12","a13":"13","a14":"14","a15":"15","a16":"16","a17":"17","a18":"18","a19":"19","a20":"20"};
            Beacon.setFirebaseCloudMessagingToken "fcm-1"; datastore.getPushTokenRegistered;
            Beacon.addPreFilledForm {"email": "ann@example.com", "name": "Ann", "subject": "Sync", "message": "", "customFields": {"7": "Pixel"}, "attachments": []};
            datastore.getPreFilledForm; Beacon.prefilledFormReset; datastore.getPreFilledForm;
            Beacon.setOverrideChatEnabled false; datastore.getBeaconConfigOverrides; Beacon.chatEnabled;
            Beacon.setOverrideSuggestedArticles ["face-reading", "low-light"]; datastore.getSuggestionArticles;
            repo.getSuggestions; repo.searchArticles "reading"; repo.searchArticles "strap"; repo.getArticleById "low-light";
            repo.getArticleById "no-such-article";
            Beacon.logout; Beacon.userHasEmail; Beacon.identify "bo@example.com", "Bo Park"; Beacon.email; datastore.getBeaconUser;
            chat.email "bo@"; chat.email "bo.park@example.com"; chat.send "Written before the chat exists"; chat.events;
            chat.start; chat.send "My strap won't pair"; chat.attach "pairing-log.txt", "strap not found";
            chat.typing true; chat.typing true; chat.events; chat.typing false;
            chat.agent "Dana Cole"; chat.realtime; chat.agentReply "Hi Bo, let's check the strap."; chat.events; chat.receive; chat.events;
            chat.push {"type": "chatReply", "message": "Are you still there, Bo?", "agentName": "Dana Cole"};
            chat.push {"type": "chatInactivity", "message": "This chat will close soon"};
            chat.push {"type": "chatEnded", "message": "Dana ended the chat"};
            chat.push {"type": "conversationReply", "conversationId": "4021", "title": "Re: Strap pairing", "body": "Try the new firmware"};
            chat.push {"type": "chatReply", "origin": "another-sdk"};
            chat.send "note", 15; chat.limited "the 20th message"; chat.limited "the 21st message"; chat.end; chat.events;
            home "reading"; Beacon.logout; form ""; form "bo.park@example.com"; reply "Here is the log"
        """.trimIndent()
    }
}
