/*
 * Stand-in for the SDK's chat server, which can't be had: the chat endpoints of the server
 * replacement (chat tokens, chats, events, attachment upload, end). It keeps users, chats and
 * events in memory and answers from what it holds; agent(), agentReply() play the agent's side.
 */
package stubs.server

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.util.UUID

class ChatServer {
    private class User(val id: Long, val name: String?, val isCustomer: Boolean)
    private class Chat(val id: String, val customer: User, val subject: String?) {
        var agent: User? = null
        var ended = false
        val events = mutableListOf<Map<String, Any?>>()
    }

    private val moshi = Moshi.Builder().build().adapter(Any::class.java)
    private val users = mutableMapOf<String, User>()
    private val chats = linkedMapOf<String, Chat>()
    private val agents = linkedMapOf<String, User>()
    private var nextUserId = 100L

    /** The realtime replacement that signs this server's subscriptions and gets its agents' events. */
    var realtime: stubs.pusher.PusherServer? = null

    /** Serves the chat endpoints under [prefix] (the SDK's base path, e.g. "/v1/"). */
    fun register(server: HttpServer, prefix: String) {
        server.createContext(prefix + "chat") { handle(it, it.requestURI.path.removePrefix(prefix).split('/')) }
    }

    @Synchronized
    private fun handle(ex: HttpExchange, path: List<String>) {
        val method = ex.requestMethod
        val user = users[ex.requestHeaders.getFirst("X-Chat-Token").orEmpty()]
        val body = ex.requestBody.readBytes()
        val chat = path.getOrNull(1)?.let { chats[it] }?.takeIf { it.customer == user }
        val answer: Any? = when {
            path == listOf("chat", "token") && method == "POST" -> newToken(json(body)["name"] as String?)
            path == listOf("chat", "agents") -> agents.values.map {
                mapOf("id" to "${it.id}", "name" to it.name, "initials" to it.name.orEmpty().take(1))
            }
            user == null -> null
            path == listOf("chat", "realtime", "auth") -> json(body).let { realtimeAuth(user, it["channel_name"] as String, it["socket_id"] as String) }
            path.size == 1 && method == "POST" -> json(body).let { createChat(user, it["id"] as String, it["subject"] as String?) }
            path.size == 1 -> chats.values.filter { it.customer == user && !it.ended }.map(::envelope)
            chat == null -> null
            path.size == 2 -> envelope(chat)
            path.size == 3 && path[2] == "events" && method == "POST" ->
                json(body).let { add(chat, chat.customer, it["id"] as String, it["body"] as String?) }
            path.size == 3 && path[2] == "events" -> chat.events
            path.size == 4 && path[2] == "events" -> chat.events.find { it["id"] == path[3] }
            path.size == 3 && path[2] == "attachments" -> upload(ex, chat, body)
            path.size == 3 && path[2] == "end" -> { chat.ended = true; emptyMap<String, Any>() }
            else -> null
        }
        val out = (if (answer == null) """{"error":"not found"}""" else moshi.toJson(answer)).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    private fun json(body: ByteArray): Map<*, *> = moshi.fromJson(String(body)) as? Map<*, *> ?: emptyMap<String, Any>()

    private fun newToken(name: String?): Map<String, String> {
        val token = UUID.randomUUID().toString()
        users[token] = User(nextUserId++, name ?: "Visitor", true)
        return mapOf("token" to token)
    }

    private fun createChat(user: User, id: String, subject: String?) =
        envelope(Chat(id, user, subject).also { chats[id] = it })

    private fun userJson(u: User) = mapOf("id" to u.id, "displayName" to u.name, "isCustomer" to u.isCustomer)

    private fun envelope(c: Chat) =
        mapOf("id" to c.id, "customer" to userJson(c.customer), "agent" to c.agent?.let(::userJson), "isEnded" to c.ended)

    private fun add(chat: Chat, author: User, id: String, body: String?, attachments: List<Map<String, Any?>>? = null) =
        mapOf(
            "id" to id, "type" to "message", "body" to body, "author" to userJson(author),
            "attachments" to attachments, "createdAt" to System.currentTimeMillis()
        ).also { chat.events.add(it) }

    /** Reads the multipart form the SDK sends: an "id" part and a "file" part. */
    private fun upload(ex: HttpExchange, chat: Chat, body: ByteArray): Map<String, Any?> {
        val boundary = "--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val parts = text.split(boundary).filter { it.contains("\r\n\r\n") }.associate { part ->
            val (head, content) = part.split("\r\n\r\n", limit = 2)
            Regex("name=\"([^\"]*)\"").find(head)!!.groupValues[1] to (head to content.removeSuffix("\r\n"))
        }
        val (fileHead, file) = parts.getValue("file")
        val id = parts.getValue("id").second
        val fileName = Regex("filename=\"([^\"]*)\"").find(fileHead)?.groupValues?.get(1) ?: id
        val type = Regex("Content-Type: (.*)").find(fileHead)?.groupValues?.get(1)?.trim()
        val attachment = mapOf(
            "id" to UUID.randomUUID().toString(), "fileName" to fileName, "url" to "/files/$id",
            "sizeInBytes" to file.length, "dataType" to type
        )
        return add(chat, chat.customer, UUID.randomUUID().toString(), "", listOf(attachment))
    }

    /** Signs a realtime subscription: the user's own chats and the user's own presence channel. */
    private fun realtimeAuth(user: User, channel: String, socketId: String): Any? = when {
        channel == "private-chat-" + chats[channel.removePrefix("private-chat-")]?.takeIf { it.customer == user }?.id ->
            moshi.fromJson(realtime!!.authorize(socketId, channel))
        channel == "presence-customer-${user.id}" -> moshi.fromJson(
            realtime!!.authorize(socketId, channel, moshi.toJson(mapOf("user_id" to "${user.id}", "user_info" to mapOf("name" to user.name))))
        )
        else -> null
    }

    /** The agent [name] joins the team, and takes the chat [chatId] if one is given. */
    @Synchronized
    fun agent(chatId: String?, name: String) {
        val agent = agents.getOrPut(name) { User(nextUserId++, name, false) }
        chatId?.let { chats.getValue(it).agent = agent }
    }

    /** The chat's agent writes [text]; returns the new event's id. */
    @Synchronized
    fun agentReply(chatId: String, text: String): String {
        val chat = chats.getValue(chatId)
        val event = add(chat, chat.agent!!, UUID.randomUUID().toString(), text)
        realtime?.trigger("private-chat-$chatId", "chat-event", moshi.toJson(event))
        return event["id"] as String
    }
}
