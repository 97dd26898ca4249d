/*
 * Unlike Pusher, it serves a single app key from memory in this process, never times out silent
 * connections after activity_timeout, and ignores client events, which Pusher relays to a
 * channel's other subscribers when the app allows them.
 */
package stubs.pusher

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

/**
 * Stand-in for the Pusher realtime service (its server can't be had): a WebSocket server on this
 * machine speaking the part of the Pusher protocol that pusher-java-client uses. It opens
 * connections for its app key, checks private and presence subscriptions against the signatures
 * it makes for the chat server ([authorize]), keeps presence members, answers pings, and sends
 * the events it is given ([trigger]) to a channel's subscribers. It listens at the setting
 * beacon.PUSHER_HOST (host:port, which pom.xml sets for the tests), where the SDK connects.
 */
class PusherServer(private val key: String, private val secret: String) : WebSocketServer(
    System.getProperty("beacon.PUSHER_HOST").let { InetSocketAddress(it.substringBefore(':'), it.substringAfter(':').toInt()) }
) {

    private val socketIds = ConcurrentHashMap<WebSocket, String>()
    private val channels = ConcurrentHashMap<String, MutableMap<WebSocket, JsonObject?>>()
    private val nextId = AtomicLong(1000)

    init {
        isReuseAddr = true
    }

    /** The subscription answer for a socket and channel, as the chat server's auth endpoint sends it. */
    fun authorize(socketId: String, channel: String, channelData: String? = null): String = JsonObject().apply {
        addProperty("auth", "$key:${sign(listOfNotNull(socketId, channel, channelData).joinToString(":"))}")
        channelData?.let { addProperty("channel_data", it) }
    }.toString()

    /** Sends an event to every subscriber of the channel; returns how many got it. */
    fun trigger(channel: String, event: String, data: String): Int {
        val subscribers = channels[channel]?.keys.orEmpty()
        subscribers.forEach { send(it, event, channel, data) }
        return subscribers.size
    }

    /** How many sockets are subscribed to the channel. */
    fun subscribers(channel: String): Int = channels[channel]?.size ?: 0

    /** The user ids present on a presence channel. */
    fun members(channel: String): List<String> =
        channels[channel]?.values.orEmpty().mapNotNull { it?.get("user_id")?.asString }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (!handshake.resourceDescriptor.startsWith("/app/$key")) {
            return conn.close(4001, "App key $key expected")
        }
        val socketId = "${nextId.incrementAndGet()}.${nextId.incrementAndGet()}"
        socketIds[conn] = socketId
        send(conn, "pusher:connection_established", null, """{"socket_id":"$socketId","activity_timeout":120}""")
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val json = JsonParser.parseString(message).asJsonObject
        val data = json.get("data")?.takeIf { it.isJsonObject }?.asJsonObject
        when (json.get("event").asString) {
            "pusher:ping" -> send(conn, "pusher:pong", null, "{}")
            "pusher:subscribe" -> subscribe(conn, data!!)
            "pusher:unsubscribe" -> leave(conn, data!!.get("channel").asString)
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        channels.keys.forEach { leave(conn, it) }
        socketIds.remove(conn)
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onStart() {}

    private fun subscribe(conn: WebSocket, data: JsonObject) {
        val channel = data.get("channel").asString
        val channelData = data.get("channel_data")?.asString
        if (channel.startsWith("private-") || channel.startsWith("presence-")) {
            val expected = JsonParser.parseString(authorize(socketIds[conn]!!, channel, channelData))
                .asJsonObject.get("auth").asString
            if (data.get("auth")?.asString != expected) {
                return send(conn, "pusher:error", null, """{"code":4009,"message":"Invalid signature for $channel"}""")
            }
        }
        val member = channelData?.let { JsonParser.parseString(it).asJsonObject }
        val subscribers = channels.getOrPut(channel) { ConcurrentHashMap() }
        // Pusher announces member_added only when a user_id first joins the channel; here every
        // new presence subscription is announced, even a second socket of a user already present.
        if (member != null) subscribers.keys.forEach { send(it, "pusher_internal:member_added", channel, member.toString()) }
        subscribers[conn] = member ?: JsonObject()
        send(conn, "pusher_internal:subscription_succeeded", channel, if (member == null) "{}" else presence(channel))
    }

    private fun presence(channel: String): String {
        val members = channels[channel]!!.values
        val hash = JsonObject().apply { members.forEach { add(it!!.get("user_id").asString, it.get("user_info") ?: JsonObject()) } }
        return JsonObject().apply {
            add("presence", JsonObject().apply {
                add("ids", com.google.gson.JsonArray().apply { hash.keySet().forEach { add(it) } })
                add("hash", hash)
                addProperty("count", hash.size())
            })
        }.toString()
    }

    private fun leave(conn: WebSocket, channel: String) {
        val member = channels[channel]?.remove(conn) ?: return
        // Likewise, Pusher sends member_removed only when a user's last socket leaves; here each
        // departing socket with a user_id triggers it.
        member.get("user_id")?.let { id ->
            channels[channel]!!.keys.forEach { send(it, "pusher_internal:member_removed", channel, """{"user_id":"${id.asString}"}""") }
        }
    }

    private fun send(conn: WebSocket, event: String, channel: String?, data: String) {
        val message = JsonObject().apply {
            addProperty("event", event)
            channel?.let { addProperty("channel", it) }
            addProperty("data", data)
        }
        if (conn.isOpen) conn.send(message.toString())
    }

    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
