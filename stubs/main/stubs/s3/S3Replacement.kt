/*
 * Replacement for Amazon S3 on this machine, and a plain stand-in for Cognito's sign-in: an HTTPS server that stores
 * each uploaded object (bucket/key, content type, bytes; aws-chunked bodies decoded) and answers with its MD5 ETag,
 * which the SDK checks. Cognito's GetId / GetCredentialsForIdentity get one fixed local identity. The AWS SDK's own
 * settings point its clients here: the regions file override (address and port) and the trust store (this
 * server's certificate), set in pom.xml's surefire configuration. `refuseVideos` refuses that many .mp4 uploads (403).
 */
package stubs.s3

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object S3Replacement {
    class Stored(val contentType: String?, val bytes: ByteArray)

    /** Uploaded objects by "bucket/key". */
    val objects: MutableMap<String, Stored> = ConcurrentHashMap()
    @Volatile var refuseVideos = 0
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val endpoint = Regex("<Hostname>(.+):(\\d+)</Hostname>")
            .find(File(System.getProperty("com.amazonaws.regions.RegionUtils.fileOverride")).readText())!!.groupValues
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(endpoint[1], endpoint[2].toInt()), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        when {
            // Every caller gets the same identity and the same fixed keys, whereas Cognito gives
            // out distinct identities with temporary AWS credentials.
            target?.endsWith("GetId") == true -> reply(exchange, 200, """{"IdentityId":"us-east-2:local"}""")
            target?.endsWith("GetCredentialsForIdentity") == true -> reply(exchange, 200, """{"IdentityId":"us-east-2:local",
                "Credentials":{"AccessKeyId":"LOCAL","SecretKey":"local","SessionToken":"local","Expiration":${System.currentTimeMillis() / 1000 + 3600}}}""")
            // Any method but PUT gets 400 here, unlike S3, which also serves GET, HEAD, DELETE and
            // more.
            exchange.requestMethod != "PUT" -> reply(exchange, 400, "<Error><Code>NotImplemented</Code></Error>")
            exchange.requestURI.path.endsWith(".mp4") && refuseVideos > 0 -> { refuseVideos--; reply(exchange, 403, "<Error><Code>AccessDenied</Code><Message>refused</Message></Error>") }
            else -> {
                // Neither the Authorization header nor the chunk signatures are verified, and the
                // bucket need not exist, whereas S3 rejects a bad signature and answers
                // NoSuchBucket.
                val chunked = exchange.requestHeaders.getFirst("x-amz-content-sha256")?.startsWith("STREAMING") == true
                val bytes = if (chunked) dechunk(body) else body
                objects[exchange.requestURI.path.removePrefix("/")] = Stored(exchange.requestHeaders.getFirst("Content-Type"), bytes)
                val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
                exchange.responseHeaders.add("ETag", "\"$md5\"")
                reply(exchange, 200, "")
            }
        }
    }

    /** aws-chunked: "<hex size>;chunk-signature=…\r\n<bytes>\r\n", ending with a chunk of size 0. */
    private fun dechunk(body: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        var at = 0
        while (true) {
            val lineEnd = (at until body.size - 1).first { body[it] == '\r'.code.toByte() && body[it + 1] == '\n'.code.toByte() }
            val size = String(body, at, lineEnd - at).substringBefore(';').toInt(16)
            if (size == 0) return out.toByteArray()
            out.write(body, lineEnd + 2, size)
            at = lineEnd + 2 + size + 2
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
