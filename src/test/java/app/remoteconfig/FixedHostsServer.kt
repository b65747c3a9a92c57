package app.remoteconfig

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * A loopback com.sun.net.httpserver standing in for the app's fixed hosts. It serves the files
 * a test puts under [dir] as `<host>/<path>`: GET answers with the file and an ETag computed from
 * its bytes (304 when If-None-Match matches), HEAD with its length, anything missing with 404.
 * [status] forces one answer code for every request. [requests] records "METHOD host/path".
 */
class FixedHostsServer : Closeable {
    val dir: File = Files.createTempDirectory("fixed-hosts").toFile()
    val requests = CopyOnWriteArrayList<String>()
    @Volatile var status: Int? = null
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> try { answer(exchange) } finally { exchange.close() } }
        server.start()
    }

    /** Puts [text] where a request for https://[host][path] finds it. */
    fun put(host: String, path: String, text: String) {
        val file = File(File(dir, host), path.trimStart('/'))
        file.parentFile.mkdirs()
        file.writeText(text)
    }

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst(ORIGINAL_HOST).orEmpty()
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $host$path")
        status?.let { exchange.sendResponseHeaders(it, -1); return }
        val file = File(File(dir, host), path.trimStart('/'))
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }.take(16) + "\""
        exchange.responseHeaders.add("ETag", etag)
        when {
            exchange.requestMethod == "HEAD" -> {
                exchange.responseHeaders.add("Content-Length", bytes.size.toString())
                exchange.sendResponseHeaders(200, -1)
            }
            exchange.requestHeaders.getFirst("If-None-Match") == etag -> exchange.sendResponseHeaders(304, -1)
            else -> {
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }

    private var closed = false

    /** Stops the server (a closed host refuses connections) and removes [dir]; safe to repeat. */
    override fun close() {
        if (closed) return
        closed = true
        server.stop(0)
        dir.deleteRecursively()
    }

    companion object {
        const val ORIGINAL_HOST = "X-Original-Host"

        /**
         * Points the fixed hosts [hosts] of the app's shared client [client] at 127.0.0.1:[port]
         * for the length of a test: the lazy then hands out the app's own client with one more
         * interceptor, which sends those requests over plain HTTP to the loopback port and names
         * the host in [ORIGINAL_HOST]. The app's code and its fixed URLs stay as they are. Returns
         * the step that puts the app's client back.
         */
        fun route(client: Lazy<OkHttpClient>, hosts: Set<String>, port: Int): () -> Unit {
            val original = client.value
            val routed = original.newBuilder().addInterceptor(Interceptor { chain ->
                val request = chain.request()
                val host = request.url.host
                if (host in hosts) {
                    val local = request.url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
                    chain.proceed(request.newBuilder().url(local).header(ORIGINAL_HOST, host).build())
                } else {
                    chain.proceed(request)
                }
            }).build()
            val field = client.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            field.set(client, routed)
            return { field.set(client, original) }
        }
    }
}
