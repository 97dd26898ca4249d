package stubs.helpdocs

import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the Beacon messaging API, served by HelpDocsServer beside the help docs: each
 * beacon's config and custom fields come from helpdocs.json; contact-form messages are checked
 * as the server checks them (422 names the missing fields), and the messages, uploaded
 * attachments and replies sent are kept here.
 */
class MessagingRoutes(private val beacons: Map<String, Map<String, Any>>) {
    private val ids = AtomicInteger()

    /** Sent contact-form messages, each with the id of the conversation it opened. */
    val messages = mutableListOf<Map<String, Any?>>()

    /** Uploaded files by key: name and content. */
    val attachments = mutableMapOf<String, Pair<String, ByteArray>>()

    /** Replies by conversation id. */
    val replies = mutableMapOf<String, MutableList<Map<String, Any?>>>()

    /** The answer to a messaging call, or null when the path is none of them. */
    @Suppress("UNCHECKED_CAST")
    fun route(path: String, contentType: String?, body: ByteArray, json: (String) -> Any?): Pair<Int, Any>? {
        val parts = path.split('/').filter { it.isNotEmpty() }.drop(1)
        val beacon = beacons[parts.firstOrNull()] ?: return null
        return when (parts.drop(1).joinToString("/").replace(Regex("conversations/[^/]+/"), "conversations/*/")) {
            "config" -> 200 to beacon.getValue("config")
            "custom-fields" -> 200 to beacon.getValue("customFields")
            "attachments" -> upload(contentType.orEmpty(), body)
            "messages" -> send(beacon, json(String(body)) as Map<String, Any?>)
            "conversations/*/replies" -> (json(String(body)) as Map<String, Any?>).let { reply ->
                val keys = reply["attachments"] as List<String>
                if (keys.any { it !in attachments }) 400 to mapOf("error" to "unknown attachment")
                else 201 to reply.also { replies.getOrPut(parts[2]) { mutableListOf() } += it }
            }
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
        return 201 to mapOf("id" to id)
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
