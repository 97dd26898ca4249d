package stubs.helpdocs

import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the Beacon messaging API, served by HelpDocsServer beside the help docs: each
 * beacon's config and custom fields come from helpdocs.json; contact-form messages are checked
 * as the server checks them (422 names the missing fields). A sent message opens a conversation
 * whose replies become its threads (newest first, PAGE_SIZE a page); messages, uploaded
 * attachments, threads, identified customers and push tokens are kept here.
 */
class MessagingRoutes(private val beacons: Map<String, Map<String, Any>>) {
    private val ids = AtomicInteger()

    /** Sent contact-form messages, each with the id of the conversation it opened. */
    val messages = mutableListOf<Map<String, Any?>>()

    /** Uploaded files by key: name and content. */
    val attachments = mutableMapOf<String, Pair<String, ByteArray>>()

    /** Threads by conversation id, oldest first, and each conversation's subject. */
    val threads = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private val subjects = mutableMapOf<String, String?>()

    /** Identified customers and registered push devices. */
    val customers = mutableListOf<Map<String, Any?>>()
    val devices = mutableListOf<Map<String, Any?>>()

    /** The answer to a messaging call, or null when the path is none of them. */
    @Suppress("UNCHECKED_CAST")
    fun route(path: String, page: Int, contentType: String?, body: ByteArray, json: (String) -> Any?): Pair<Int, Any>? {
        val parts = path.split('/').filter { it.isNotEmpty() }.drop(1)
        val beacon = beacons[parts.firstOrNull()] ?: return null
        val conversation = parts.getOrNull(2)?.takeIf { parts[1] == "conversations" }
        if (conversation != null && conversation !in threads) return 404 to mapOf("error" to "unknown conversation")
        return when (parts.drop(1).mapIndexed { i, p -> if (i == 1 || i == 3) "*" else p }.joinToString("/")) {
            "config" -> 200 to beacon.getValue("config")
            "custom-fields" -> 200 to beacon.getValue("customFields")
            "attachments" -> upload(contentType.orEmpty(), body)
            "messages" -> send(beacon, json(String(body)) as Map<String, Any?>)
            "customers" -> 201 to (json(String(body)) as Map<String, Any?>).also { customers += it }
            "customers/*/conversations" -> 200 to messages.filter { it["email"] == parts[2] }.map { it["conversationId"] }
            "push" -> 201 to (json(String(body)) as Map<String, Any?>).also { devices += it }
            "conversations/*/replies" -> (json(String(body)) as Map<String, Any?>).let { reply ->
                val keys = reply["attachments"] as List<String>
                if (keys.any { it !in attachments }) 400 to mapOf("error" to "unknown attachment")
                else 201 to thread(conversation!!, reply["text"] as String, keys)
            }
            "conversations/*" -> 200 to threads.getValue(conversation!!).let { all ->
                mapOf(
                    "id" to conversation, "subject" to subjects[conversation], "threadCount" to all.size,
                    "firstThread" to all.first().let { mapOf("id" to it["id"], "preview" to it["body"], "createdBy" to it["createdBy"], "createdAt" to it["createdAt"]) },
                    "threads" to all.reversed().take(PAGE_SIZE)
                )
            }
            "conversations/*/threads" -> 200 to threads.getValue(conversation!!).reversed().let { all ->
                mapOf("items" to all.drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE), "page" to page, "pages" to (all.size + PAGE_SIZE - 1) / PAGE_SIZE)
            }
            "conversations/*/threads/*/read" -> threads.getValue(conversation!!).firstOrNull { it["id"] == parts[4] }
                ?.let { it["customerViewed"] = true; 200 to it } ?: (404 to mapOf("error" to "unknown thread"))
            else -> null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun send(beacon: Map<String, Any>, message: Map<String, Any?>): Pair<Int, Any> {
        val form = (beacon.getValue("config") as Map<String, Any>).let { (it["messaging"] as Map<String, Any>)["contactForm"] as Map<String, Boolean> }
        fun blank(key: String) = (message[key] as String?).isNullOrBlank()
        val missing = listOfNotNull(
            "email".takeIf { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(message["email"] as String? ?: "") },
            "name".takeIf { form["showName"] == true && blank("name") },
            "subject".takeIf { form["showSubject"] == true && blank("subject") },
            "message".takeIf { blank("message") }
        )
        val values = message["customFields"] as Map<String, String>
        val missingFields = (beacon.getValue("customFields") as List<Map<String, Any>>)
            .filter { it["required"] == true && values[(it["id"] as Number).toInt().toString()].isNullOrBlank() }
            .map { (it["id"] as Number).toInt() }
        if (missing.isNotEmpty() || missingFields.isNotEmpty()) return 422 to mapOf("missing" to missing, "customFields" to missingFields)
        if ((message["attachments"] as List<String>).any { it !in attachments }) return 400 to mapOf("error" to "unknown attachment")
        val id = "conversation-${ids.incrementAndGet()}"
        messages += message + ("conversationId" to id)
        subjects[id] = message["subject"] as String?
        threads[id] = mutableListOf()
        // Thread createdAt values are a fixed instant plus the id counter rather than the clock,
        // as the real service would stamp them.
        thread(id, message["message"] as String, message["attachments"] as List<String>)
        return 201 to mapOf("id" to id)
    }

    /** A thread the customer wrote, timed after every earlier one. */
    private fun thread(conversation: String, body: String, keys: List<String>): Map<String, Any?> = mutableMapOf<String, Any?>(
        "id" to "thread-${ids.incrementAndGet()}", "type" to "MESSAGE", "body" to body,
        "createdBy" to mapOf("id" to "customer", "isSelf" to true, "initials" to "", "name" to null, "image" to null),
        "createdAt" to Instant.ofEpochSecond(1_700_000_000L + ids.get()).toString(), "customerViewed" to true,
        "attachments" to keys.map { mapOf("key" to it, "fileName" to attachments.getValue(it).first) }
    ).also { threads.getValue(conversation).add(it) }

    companion object {
        const val PAGE_SIZE = 10
    }

    /** Takes the file part of a multipart upload. */
    private fun upload(contentType: String, body: ByteArray): Pair<Int, Any> {
        val boundary = "--" + contentType.substringAfter("boundary=")
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split(boundary).firstOrNull { "filename=" in it } ?: return 400 to mapOf("error" to "no file")
        val name = part.substringAfter("filename=\"").substringBefore('"')
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val key = "attachment-${ids.incrementAndGet()}"
        attachments[key] = name to content
        return 201 to mapOf("key" to key)
    }
}
