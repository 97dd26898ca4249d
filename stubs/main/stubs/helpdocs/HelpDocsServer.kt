package stubs.helpdocs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import stubs.server.ChatServer

/**
 * Stand-in for the help-docs server, which can't be had: serves the SDK's suggestions, search and
 * article calls from helpdocs.json beside this file, for the beacons listed there. It listens on
 * this machine at the host and port of the setting beacon.BASE_API_URL (pom.xml sets it and
 * beacon.BASE_API_CLOUD_FRONT_URL, the SDK's two base URLs). Unknown beacons and articles get 404,
 * an article call without the install id 400. The chat endpoints are [chat]'s.
 */
class HelpDocsServer : AutoCloseable {
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    @Suppress("UNCHECKED_CAST")
    private val beacons = json.fromJson(javaClass.getResource("helpdocs.json")!!.readText()) as Map<String, Map<String, Any>>

    /** The messaging calls and what they were sent. */
    val messaging = MessagingRoutes(beacons)

    /** The device id header of each request, in order. */
    val deviceIds = mutableListOf<String?>()

    val chat = ChatServer()

    private val server = URI(System.getProperty("beacon.BASE_API_URL")).let {
        HttpServer.create(InetSocketAddress(it.host, it.port), 0).apply { chat.register(this, it.path) }
    }.apply {
        createContext("/") { handle(it) }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        deviceIds += exchange.requestHeaders.getFirst("Melvinia-Device-Id")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val path = Regex(".*/([^/]+)/docs/(suggestions|search|articles/([^/]+))").matchEntire(exchange.requestURI.path)
        val beacon = path?.let { beacons[it.groupValues[1]] }
        val routed = messaging.route(exchange.requestURI.path, query["page"]?.toIntOrNull() ?: 1, exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes(), json::fromJson)
        val (status, body) = when {
            routed != null -> routed
            beacon == null -> 404 to mapOf("error" to "unknown beacon")
            path.groupValues[2] == "suggestions" -> 200 to mapOf("items" to suggestions(beacon))
            path.groupValues[2] == "search" -> 200 to search(beacon, query["query"].orEmpty(), query["page"]?.toIntOrNull() ?: 1)
            query["installId"].isNullOrBlank() -> 400 to mapOf("error" to "installId required")
            else -> articles(beacon)[path.groupValues[3]]?.let { 200 to it } ?: (404 to mapOf("error" to "article not found"))
        }
        val bytes = json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun articles(beacon: Map<String, Any>) =
        (beacon["articles"] as List<Map<String, String>>).associateBy { it.getValue("id") }

    private fun preview(article: Map<String, String>) =
        mapOf("id" to article["id"], "title" to article["title"], "preview" to article.getValue("text").substringBefore(". ") + ".")

    /** The beacon's suggested ids, each an article of its own or a link. */
    @Suppress("UNCHECKED_CAST")
    private fun suggestions(beacon: Map<String, Any>): List<Map<String, String?>> {
        val links = beacon["links"] as Map<String, Map<String, String>>
        return (beacon["suggestions"] as List<String>).map { id ->
            links[id]?.let { mapOf("id" to id, "type" to "link", "title" to it["title"], "url" to it["url"]) }
                ?: (preview(articles(beacon).getValue(id)) + ("type" to "article"))
        }
    }

    /** Articles holding every word of the query in title or text, PAGE_SIZE a page. */
    private fun search(beacon: Map<String, Any>, query: String, page: Int): Map<String, Any> {
        val words = query.lowercase().split(' ').filter { it.isNotBlank() }
        val hits = articles(beacon).values.filter { a -> words.all { "${a["title"]} ${a["text"]}".lowercase().contains(it) } }
        return mapOf(
            "page" to page,
            "pages" to (hits.size + PAGE_SIZE - 1) / PAGE_SIZE,
            "count" to hits.size,
            "items" to hits.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE).map(::preview)
        )
    }

    override fun close() = server.stop(0)

    companion object {
        const val PAGE_SIZE = 5
    }
}
