/*
 * Runs a small HTTP/1.1 server on the device's LAN address so a Cast receiver can fetch media that
 * the phone prepares for it. prepareProxyUrl starts or reuses the listening socket and registers a
 * random session token. It then picks one of four endpoints: a plain /proxy pass-through, an
 * in-memory live HLS stream fed by a LiveSession pump thread, a transcoded VOD HLS stream fed by a
 * CastHlsTranscodeBridge, or a proxied HLS playlist whose entries are rewritten into signed /proxy
 * links. Each accepted connection is handled on the executor, parsed by hand and routed by path to
 * serveProxy, serveLive or serveVodHls, which look up their token in the shared concurrent maps.
 * Each new prepare ends the live and transcode sessions registered before it, and stop clears
 * every map.
 */
package app.cast

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.util.Base64
import android.util.Log
import tv.mitalin.iptv.data.BackgroundSync
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Tiny LAN HTTP server used for Cast sessions. It proxies upstream streams, rewrites
 * upstream playlists so their references go back through the proxy with an HMAC-signed
 * target, and serves live and transcoded VOD HLS playlists and segments from memory.
 *
 * Session tokens are registered in-memory for this server's lifetime only (cleared in
 * [stop]); session headers are only forwarded to the session's own origin.
 */
class LocalCastProxyServer(
    private val context: Context
) {
    /**
     * Bound listening socket; it is replaced only inside prepareProxyUrl's synchronized block or
     * in stop, and both hold this instance's monitor.
     */
    private var serverSocket: ServerSocket? = null
    /**
     * Thread running acceptLoop for the current socket; stop interrupts it and drops the
     * reference.
     */
    private var acceptThread: Thread? = null
    /**
     * Shared stop flag: acceptLoop checks it before each accept, and prepareProxyUrl reads it to
     * decide whether the current socket can be reused.
     */
    private val running = AtomicBoolean(false)
    /**
     * Runs one handleConnection task per accepted socket; a cached pool grows with concurrent
     * requests, so a long streaming /proxy response does not hold up playlist or segment requests.
     */
    private val executor = Executors.newCachedThreadPool()

    // Token -> upstream session registration.
    private val castSessions = ConcurrentHashMap<String, StreamSession>()
    // Live sessions keyed by session token.
    private val liveSessions = ConcurrentHashMap<String, LiveSession>()
    // On-demand VOD HLS transcode bridges keyed by session token.
    private val transcodeSessions = ConcurrentHashMap<String, CastHlsTranscodeBridge>()

    // Random per-instance HMAC key for signing proxied target URLs.
    private val secretKey: ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    fun prepareProxyUrl(
        streamUrl: String,
        userAgent: String?,
        headers: Map<String, String>?,
        isLive: Boolean,
        preferMpegTs: Boolean,
        startPositionMs: Long,
        audioChannelCount: Int,
        localHostHint: String?
    ): PreparedCastEndpoint {
        // Falls back to the loopback address when no LAN address is found; a loopback host is
        // reachable only from this device itself.
        val host = localAddress(localHostHint) ?: InetAddress.getLoopbackAddress().hostAddress
        // Start-or-reuse runs under this instance's monitor so two concurrent calls cannot both
        // open a socket; stop is @Synchronized on the same monitor and is entered reentrantly from
        // here.
        val port = synchronized(this) {
            // Resolves the chosen host to the bind address; a failed lookup leaves addr null,
            // which then means either binding on all interfaces or accepting the existing socket
            // as it is.
            val addr = runCatching {
                if (host.isBlank()) InetAddress.getLoopbackAddress() else InetAddress.getByName(host)
            }.getOrNull()
            val existing = serverSocket
            if (running.get() && existing != null && !existing.isClosed) {
                // The running socket is reused when it is bound to the same address, so sessions
                // on it survive; a different address causes the server to be stopped and rebound.
                if (addr == null || existing.inetAddress == addr) {
                    return@synchronized existing.localPort
                }
                // stop clears every registered session as well, not only the socket.
                stop()
            }
            try {
                // Port 0 lets the system pick a free port; 50 is the accept backlog.
                val s = if (addr != null) ServerSocket(0, 50, addr) else ServerSocket(0)
                s.reuseAddress = true
                serverSocket = s
                running.set(true)
                // The accept thread gets the socket as a parameter, so after a rebind an old
                // thread keeps working on its own closed socket instead of reading the field.
                acceptThread = Thread({ acceptLoop(s) }, "CastProxyAcceptThread").apply {
                    isDaemon = true
                    start()
                }
                BackgroundSync.logBackground(context, "cast proxy start")
                Log.i(TAG, "LocalCastProxyServer started on ${s.inetAddress?.hostAddress}:${s.localPort}")
                s.localPort
            } catch (e: Throwable) {
                Log.e(TAG, "Failed to start LocalCastProxyServer", e)
                0
            }
        }
        val base = "http://$host:$port"
        // A random UUID without dashes, 32 hex characters, is the key in all three maps and the s
        // query parameter the receiver must send back.
        val token = UUID.randomUUID().toString().replace("-", "")
        // The registration holds what serveProxy needs to reach upstream, namely the URL, agent
        // and headers; it stays until stop clears the map.
        castSessions[token] = StreamSession(
            token = token,
            originalUrl = streamUrl,
            userAgent = userAgent,
            headers = headers ?: emptyMap(),
            isLive = isLive,
            startPositionMs = startPositionMs
        )

        // A new cast ends the previous one's live pump and transcode worker.
        liveSessions.keys.forEach { key ->
            if (key != token) {
                // Because the token was just generated, this loop removes every live session
                // registered earlier; clearing the flag, interrupting the worker and dropping the
                // segments releases the pump and its buffered bytes.
                liveSessions.remove(key)?.let {
                    it.running.set(false)
                    try {
                        it.worker?.interrupt()
                    } catch (ignored: Exception) {
                    }
                    it.worker = null
                    it.segments.clear()
                }
            }
        }
        // Likewise stops every earlier transcode bridge, so older /vod_hls URLs answer 404
        // afterwards.
        transcodeSessions.keys.forEach { key ->
            if (key != token) transcodeSessions.remove(key)?.stop()
        }

        val plain = streamUrl.substringBefore('?').lowercase()

        if (isLive) {
            // A live URL counts as HLS if its path ends in .m3u8 or the whole URL mentions .m3u8,
            // output=m3u8 or output=hls; anything else is treated as a raw live stream.
            if (!plain.endsWith(".m3u8") &&
                !streamUrl.contains(".m3u8", ignoreCase = true) &&
                !streamUrl.contains("output=m3u8", ignoreCase = true) &&
                !streamUrl.contains("output=hls", ignoreCase = true)
            ) {
                // With preferMpegTs the raw stream passes through /proxy unchanged; serveProxy
                // labels it video/mp2t because the session is live.
                if (preferMpegTs) {
                    val url = "$base/proxy?s=$token" + "&ext=.ts"
                    return PreparedCastEndpoint(
                        castUrl = url,
                        contentType = "video/mp2t",
                        isLiveHlsBridge = false,
                        isTranscodeHlsBridge = false
                    )
                }
                // Otherwise a LiveSession pump on its own daemon thread cuts the raw stream into
                // in-memory segments, which are offered as HLS under /live/<token>/.
                val live = LiveSession(this, token, streamUrl, userAgent ?: "Mozilla/5.0 (Linux; Android TV) Mitalin", headers ?: emptyMap())
                // Registered before the pump starts so that serveLive can find it as soon as the
                // receiver asks.
                liveSessions[token] = live
                // compareAndSet keeps the worker from being started twice for the same session.
                if (live.running.compareAndSet(false, true)) {
                    live.worker = Thread({ live.pump() }, "CastLive-" + token).apply {
                        isDaemon = true
                        start()
                    }
                }
                // Wait (bounded) for first segment.
                live.waitForSegment(5_000L)
                // The URL is returned after at most 5 s even if no segment exists yet; until one
                // does, serveLive serves a playlist with headers and no entries.
                val url = "$base/live/$token/index.m3u8"
                return PreparedCastEndpoint(
                    castUrl = url,
                    contentType = "application/x-mpegURL",
                    isLiveHlsBridge = true,
                    isTranscodeHlsBridge = false
                )
            }
            // Live HLS goes through /proxy so serveProxy can rewrite the playlist and sign each
            // entry.
            val url = "$base/proxy?s=$token" + "&ext=.m3u8"
            return PreparedCastEndpoint(
                castUrl = url,
                contentType = "application/x-mpegURL",
                isLiveHlsBridge = false,
                isTranscodeHlsBridge = false
            )
        }

        // VOD HLS takes the same rewriting /proxy path.
        if (plain.endsWith(".m3u8") || streamUrl.contains(".m3u8", ignoreCase = true)) {
            val url = "$base/proxy?s=$token" + "&ext=.m3u8"
            return PreparedCastEndpoint(
                castUrl = url,
                contentType = "application/x-mpegURL",
                isLiveHlsBridge = false,
                isTranscodeHlsBridge = false
            )
        }

        // ext is the same lowercase, query-free path; the tests below look only at its ending or
        // at substrings in it.
        val ext = plain
        if (!ext.endsWith(".mp4") && !ext.endsWith(".m4v")) {
            // Transcode when the container or the audio is not played directly by the receiver.
            val containerNeedsTranscode = ext.endsWith(".mkv") || ext.endsWith(".flv") || ext.endsWith(".avi")
            val audioNeedsTranscode = plain.contains("ac3") || plain.contains("eac3") || plain.contains("dts") ||
                plain.contains("ddp") || plain.contains("dd5") || plain.contains("truehd") ||
                plain.contains("atmos") || plain.contains("flac") || plain.contains("opus") ||
                plain.contains("vorbis") || plain.contains("alac") || audioChannelCount > 2
            // Either reason alone is enough to try a transcode.
            if (containerNeedsTranscode || audioNeedsTranscode) {
                // The bridge is not yet in transcodeSessions, so /vod_hls requests for this token
                // answer 404 until it has shown that it produces data.
                val bridge = CastHlsTranscodeBridge(
                    context,
                    token,
                    streamUrl,
                    userAgent ?: "Mozilla/5.0 (Linux; Android TV) Mitalin",
                    headers ?: emptyMap(),
                    startPositionMs
                )
                BackgroundSync.logBackground(context, "cast transcode start")
                if (bridge.running.compareAndSet(false, true)) {
                    bridge.worker = Thread({ bridge.runTranscode() }, "CastHlsTranscode-$token").apply {
                        isDaemon = true
                        start()
                    }
                }
                // Waits up to 8 s for first output; only a bridge that produced data and did not
                // fail is registered and offered as /vod_hls. Otherwise it is stopped and the code
                // falls through to the direct /proxy stream of the original file.
                if (bridge.waitForData(8_000L) && !bridge.failed) {
                    transcodeSessions[token] = bridge
                    val url = base + "/vod_hls/" + token + "/index.m3u8"
                    return PreparedCastEndpoint(url, "application/x-mpegURL", false, true)
                }
                bridge.stop()
            }
        }

        // Direct pass-through: the content type comes from the extension only, and the ext suffix
        // mirrors it. serveProxy reads ext only when it equals .m3u8. Example: a .flv whose
        // transcode did not start in time is served as video/mp4 with &ext=.mp4, since mimeTypeFor
        // has no flv case.
        val contentType = mimeTypeFor(streamUrl)
        val suffix = when (contentType) {
            "video/mp2t" -> "&ext=.ts"
            "video/webm" -> "&ext=.webm"
            "video/x-msvideo" -> "&ext=.avi"
            "application/x-mpegURL" -> "&ext=.m3u8"
            "application/dash+xml" -> "&ext=.mpd"
            "video/x-matroska" -> "&ext=.mkv"
            else -> "&ext=.mp4"
        }
        val url = "$base/proxy?s=$token$suffix"
        return PreparedCastEndpoint(
            castUrl = url,
            contentType = contentType,
            isLiveHlsBridge = false,
            isTranscodeHlsBridge = false
        )
    }

    /**
     * Tears everything down. Sessions go first so pumps and bridges stop, then the flag, socket
     * and accept thread. Closing the socket makes the blocked accept fail, which ends acceptLoop.
     * The HMAC key is kept, but old session tokens are gone, so serveProxy answers 403 to earlier
     * links.
     */
    @Synchronized
    fun stop() {
        BackgroundSync.logBackground(context, "cast proxy stop")
        clearSessions()
        running.set(false)
        try {
            serverSocket?.close()
        } catch (ignored: Exception) {
        }
        serverSocket = null
        try {
            acceptThread?.interrupt()
        } catch (ignored: Exception) {
        }
        acceptThread = null
    }

    /**
     * Stops each live pump the same way prepareProxyUrl does, and each transcode bridge via stop,
     * then empties all three maps; afterwards every old URL gets 403 or 404.
     */
    private fun clearSessions() {
        liveSessions.values.forEach {
            it.running.set(false)
            try {
                it.worker?.interrupt()
            } catch (ignored: Exception) {
            }
            it.worker = null
            it.segments.clear()
        }
        liveSessions.clear()
        transcodeSessions.values.forEach { it.stop() }
        transcodeSessions.clear()
        castSessions.clear()
    }

    /**
     * Blocks in accept until a client connects; an exception, such as the one closing the socket
     * in stop causes, yields null and ends the loop. running is checked only between accepts.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            runCatching {
                // Enable TCP keep-alive on the accepted socket
                socket.keepAlive = true
                // A client that sends nothing for 30 s makes reads throw SocketTimeoutException,
                // which handleConnection treats as a quiet close.
                socket.soTimeout = 30_000
            }
            // Each connection is served off the accept thread so one slow stream does not hold up
            // others.
            executor.submit { handleConnection(socket) }
        }
    }

    /**
     * Reads one request, answers it and closes the socket. Every response says Connection: close,
     * so a connection is never reused for a second request. socket.use closes the client even if
     * handling throws.
     */
    private fun handleConnection(socket: Socket) {
        socket.use { client ->
            runCatching {
                val input = BufferedInputStream(client.getInputStream(), 16_384)
                val out = BufferedOutputStream(client.getOutputStream(), 65_536)

                // A client that closes before sending anything gives null, and the connection is
                // simply closed.
                val requestLine = readHttpLine(input) ?: return
                // The request line is METHOD TARGET VERSION; only the first two parts are used.
                val parts = requestLine.split(" ")
                if (parts.size < 2) return
                val method = parts[0]
                val requestTarget = parts[1]
                val headers = linkedMapOf<String, String>()
                // Headers end at the first blank line or at end of stream. Names are trimmed and
                // lowercased, so Range and range land on the same key, and a repeated name keeps
                // its last value. Lines with no colon, or that start with one, are skipped.
                while (true) {
                    val line = readHttpLine(input) ?: break
                    if (line.isEmpty()) break
                    val colon = line.indexOf(':')
                    if (colon > 0) {
                        headers[line.substring(0, colon).trim().lowercase()] =
                            line.substring(colon + 1).trim()
                    }
                }

                // Preflight answer: 204 with CORS headers and no body.
                if (method == "OPTIONS") {
                    writeNoContent(out)
                    return@runCatching
                }
                // Only GET and HEAD reach the routes; for HEAD, the routes send the same headers
                // without the body.
                if (method != "GET" && method != "HEAD") {
                    writeTextResponse(out, 405, "Method Not Allowed")
                    return@runCatching
                }

                // Route on the relative request path only.
                val rawPath = if (requestTarget.startsWith("http://") || requestTarget.startsWith("https://")) {
                    val pi = requestTarget.indexOf('/', requestTarget.indexOf("://") + 3)
                    if (pi > 0) requestTarget.substring(pi) else "/"
                } else {
                    requestTarget
                }
                val qIndex = rawPath.indexOf('?')
                // The query stays in requestTarget, which serveProxy parses for its parameters.
                val pathPart = if (qIndex >= 0) rawPath.substring(0, qIndex) else rawPath

                when {
                    // Paths without a leading slash are accepted too.
                    pathPart == "/proxy" || pathPart == "proxy" -> {
                        serveProxy(method, Uri.parse(requestTarget), headers, out)
                    }
                    pathPart.startsWith("/live/") || pathPart.startsWith("live/") -> {
                        serveLive(method, pathPart, out)
                    }
                    pathPart.startsWith("/vod_hls/") || pathPart.startsWith("vod_hls/") ->
                        serveVodHls(method, pathPart, out)
                    else -> writeTextResponse(out, 404, "Not Found")
                }
                out.flush()
            }.onFailure { e ->
                if (e !is java.net.SocketException && e !is java.net.SocketTimeoutException) {
                    Log.w(TAG, "Connection error: ${e.message}")
                }
            }
        }
    }

    // ── /proxy ──────────────────────────────────────────────────────────────
    private fun serveProxy(
        method: String,
        request: Uri,
        reqHeaders: LinkedHashMap<String, String>,
        out: BufferedOutputStream
    ) {
        val session = request.getQueryParameter("s") ?: ""
        // Unknown or cleared tokens get 403, which is what every old URL gets after stop.
        val s = castSessions[session]
        if (s == null) {
            writeTextResponse(out, 403, "Invalid or expired cast session")
            return
        }
        // Without u, the session's own URL is fetched. With u, the target is the URL-safe Base64
        // of an absolute URL, as rewritePlaylist produces; it is honoured only if h matches
        // signUrl for this token and that exact URL.
        val uPlainParam = request.getQueryParameter("u")
        val targetUrl: String = if (uPlainParam.isNullOrBlank()) {
            s.originalUrl
        } else {
            val b64 = uPlainParam
            // Undecodable Base64 or an empty result is refused with 403.
            val decoded = runCatching { String(Base64.decode(b64, Base64.URL_SAFE or Base64.NO_WRAP), StandardCharsets.UTF_8) }
                .getOrNull()
            if (decoded.isNullOrBlank()) {
                writeTextResponse(out, 403, "Forbidden proxy target")
                return
            }
            val h = request.getQueryParameter("h")
            val okSig = if (h.isNullOrBlank()) {
                false
            } else {
                // The expected signature is recomputed and compared with MessageDigest.isEqual on
                // the UTF-8 bytes; a link signed under another token, or by an instance with
                // another key, fails here.
                val exp = signUrl(session, decoded)
                MessageDigest.isEqual(exp.toByteArray(StandardCharsets.UTF_8), h.toByteArray(StandardCharsets.UTF_8))
            }
            if (!okSig) {
                writeTextResponse(out, 403, "Forbidden proxy target")
                return
            }
            decoded
        }
        // Only the session URL can be blank here, since a blank decoded target was already
        // refused.
        if (targetUrl.isBlank()) {
            writeTextResponse(out, 404, "Session or target URL missing")
            return
        }
        // The receiver's Range header is forwarded on every hop, so seeking in a file works
        // through the proxy.
        val range = reqHeaders["range"]

        var conn: HttpURLConnection? = null
        try {
            // Session headers go only to targets with the same scheme, host and port as the
            // session URL; a segment on another host gets just the user agent. A malformed URL
            // throws and ends the response through the catch below.
            val sameOrigin = isSameOrigin(URL(s.originalUrl), URL(targetUrl))
            val headersToSend = if (sameOrigin) s.headers else emptyMap()
            conn = openWithRedirects(targetUrl, s.userAgent, headersToSend, range, method)
            // responseCode and url belong to the last hop openWithRedirects reached, so finalUrl
            // is the base for relative playlist entries.
            val code = conn.responseCode
            val finalUrl = conn.url.toString()
            val contentType = conn.contentType ?: ""
            // If upstream serves a playlist through /proxy, rewrite it so its
            // references go back through our LAN proxy.
            val isPlaylist = contentType.contains("mpegurl", true) ||
                contentType.contains("m3u", true) ||
                finalUrl.substringBefore('?').lowercase().endsWith(".m3u8") ||
                request.getQueryParameter("ext") == ".m3u8"
            // A playlist is detected by content type, by the final path or by the ext=.m3u8 hint,
            // and it is read whole only on a 2xx answer.
            if (isPlaylist && code in 200..299) {
                val upstreamBody = conn.inputStream.bufferedReader().use { it.readText() }
                // Only text that starts with #EXTM3U after leading whitespace is rewritten.
                if (upstreamBody.trimStart().startsWith("#EXTM3U")) {
                    // Built from localAddress(null), which skips the receiver-routed lookup, and
                    // from the current socket's port.
                    val localHost = localAddress(null) ?: InetAddress.getLoopbackAddress().hostAddress
                    val proxyBase = "http://$localHost:${serverSocket?.localPort ?: 0}"
                    // All entries are made absolute against finalUrl and turned into signed /proxy
                    // links for this same session token.
                    val manifest = rewritePlaylist(upstreamBody, finalUrl, proxyBase, session)
                    val body = manifest.toByteArray(StandardCharsets.UTF_8)
                    // The rewritten playlist gets its own headers instead of upstream's, with an
                    // exact length and no-cache.
                    val respHeaders = StringBuilder()
                        .append("HTTP/1.1 200 OK\r\n")
                        .append("Content-Type: application/vnd.apple.mpegurl\r\n")
                        .append("Content-Length: ${body.size}\r\n")
                        .append("Cache-Control: no-cache\r\n")
                        .apply { addCorsHeaders(this) }
                        .append("Connection: close\r\n\r\n")
                        .toString()
                        .toByteArray(StandardCharsets.UTF_8)
                    out.write(respHeaders)
                    if (method != "HEAD") out.write(body)
                    out.flush()
                    return
                }
            }

            // For a live raw stream the type is forced to video/mp2t whatever upstream says.
            // Otherwise a missing or generic octet-stream type is replaced by the guess from the
            // final URL, e.g. .../a.webm gives video/webm.
            val resolvedCt = when {
                s.isLive && !isPlaylist -> "video/mp2t"
                contentType.isNullOrBlank() ||
                    contentType.equals("application/octet-stream", ignoreCase = true) ->
                    mimeTypeFor(finalUrl)
                else -> contentType
            }
            // This is -1 when upstream gives no length; then Content-Length is left out and the
            // body ends when the connection closes.
            val contentLength = conn.contentLengthLong
            val contentRange = conn.getHeaderField("Content-Range")
            val acceptRanges = "bytes"
            // 206 keeps its reason phrase; any other code is written as the bare number, e.g.
            // HTTP/1.1 200.
            val statusLine = when {
                code == 206 -> "206 Partial Content"
                else -> code.toString()
            }
            val respBase = StringBuilder()
                .append("HTTP/1.1 $statusLine\r\n")
                .append("Content-Type: $resolvedCt\r\n")
                .append("Accept-Ranges: $acceptRanges\r\n")
            // Length and range are copied from upstream so that a partial answer to a Range
            // request keeps matching headers.
            if (contentLength >= 0) respBase.append("Content-Length: $contentLength\r\n")
            if (!contentRange.isNullOrBlank()) respBase.append("Content-Range: $contentRange\r\n")
            // DLNA streaming transfer-mode header.
            respBase.append("transferMode.dlna.org: Streaming\r\n")
            respBase.append("contentFeatures.dlna.org: DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000\r\n")
            addCorsHeaders(respBase)
            respBase.append("Connection: close\r\n\r\n")
            val respBytes = respBase.toString().toByteArray(StandardCharsets.UTF_8)
            // Headers are flushed before the body so the receiver can start as soon as upstream
            // does.
            out.write(respBytes)
            out.flush()

            if (method == "HEAD") return
            // For 4xx and 5xx, the upstream error body is relayed under its status; errorStream
            // can be null, and then only the headers are sent.
            val input = if (code >= 400) conn.errorStream else conn.inputStream
            input ?: return
            // Copies in 64 KiB chunks until upstream ends; a read of 0 is also treated as the end.
            input.use { stream ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                }
                out.flush()
            }
        } catch (ignored: Throwable) {
            // Upstream or client failure ends this response; the connection is released below.
        } finally {
            // Disconnect releases the upstream connection whether the copy ended normally, on
            // client disconnect or on error.
            runCatching { conn?.disconnect() }
        }
    }

    // ── /live/<sessionToken>/... ────────────────────────────────────────────
    private fun serveLive(method: String, path: String, out: BufferedOutputStream) {
        val parts = path.trimStart('/').split('/')
        if (parts.size < 3) {
            writeTextResponse(out, 404, "Invalid live path")
            return
        }
        val streamToken = parts[1]
        val last = parts[2]
        // The token must still name a live session; prepareProxyUrl removes older ones.
        val live = liveSessions[streamToken]
        if (live == null) {
            writeTextResponse(out, 404, "Live session expired")
            return
        }

        if (last == "index.m3u8") {
            // Waits up to 3.5 s for a first segment, so an early playlist fetch is less likely to
            // come back empty.
            live.waitForSegment(3_500L)
            val last = live.lastSeq
            // With no segment yet, the playlist has headers, media sequence 0 and no entries.
            val body: String = if (last < 0) {
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
            } else {
                // Sliding window of up to six sequence numbers ending at lastSeq: lastSeq 12 gives
                // 7..12, and lastSeq 3 gives 0..3. Numbers whose segment is no longer in the map
                // are skipped, and MEDIA-SEQUENCE comes from the first one still present.
                val windowSize = 5L
                val start = maxOf(0L, last - windowSize)
                val range = start..last
                val entries = range.mapNotNull { live.segments[it] }
                val mediaSeq = entries.firstOrNull()?.sequence ?: start
                buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n")
                    append("#EXT-X-MEDIA-SEQUENCE:$mediaSeq\n")
                    for (seg in entries) {
                        // Durations are clamped to 0.8–4.0 s to stay within TARGETDURATION 4, e.g.
                        // 5.2 gives 4.000 and 0.3 gives 0.800. Locale.US keeps the decimal mark a
                        // dot.
                        append("#EXTINF:" + "%.3f".format(Locale.US, seg.durationSec.coerceIn(0.8, 4.0)) + ",\n")
                        // Root-relative segment paths resolve against the host and port the
                        // receiver used for the playlist.
                        append("/live/" + streamToken + "/seg_" + seg.sequence + ".ts\n")
                    }
                }
            }
            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            // no-store keeps the moving window from being served out of a cache.
            val headers = StringBuilder()
                .append("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: application/vnd.apple.mpegurl\r\n")
                .append("Content-Length: ${bytes.size}\r\n")
                .append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                .apply { addCorsHeaders(this) }
                .append("Connection: close\r\n\r\n")
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            out.write(headers)
            if (method != "HEAD") out.write(bytes)
            out.flush()
            return
        }

        if (last.startsWith("seg_") && last.endsWith(".ts")) {
            // seg_<n>.ts gives n; a non-numeric name gives null and a 404, as does a segment
            // already dropped from the map.
            val numeric = last.removePrefix("seg_").removeSuffix(".ts").toLongOrNull()
            val segment = numeric?.let { live.segments[it] }
            if (segment == null) {
                writeTextResponse(out, 404, "Segment not found")
                return
            }
            // Once made, a segment's bytes are served as they are, so a short public cache time is
            // allowed.
            val headers = StringBuilder()
                .append("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: video/mp2t\r\n")
                .append("Content-Length: ${segment.bytes.size}\r\n")
                .append("Cache-Control: public, max-age=30\r\n")
                .apply { addCorsHeaders(this) }
                .append("Connection: close\r\n\r\n")
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            out.write(headers)
            if (method != "HEAD") out.write(segment.bytes)
            out.flush()
            return
        }
        writeTextResponse(out, 404, "Unknown live resource")
    }

    // ── vod_hls/<token>/... ─────────────────────────────────────────────────
    private fun serveVodHls(method: String, path: String, out: BufferedOutputStream) {
        val parts = path.trimStart('/').split('/')
        if (parts.size < 3) {
            writeTextResponse(out, 404, "Invalid vod_hls path")
            return
        }
        val streamToken = parts[1]
        val last = parts[2]
        // Only bridges that produced data within prepareProxyUrl's wait are registered here.
        val bridge = transcodeSessions[streamToken]
        if (bridge == null) {
            writeTextResponse(out, 404, "Transcode session expired")
            return
        }

        if (last == "index.m3u8") {
            // Wait (bounded) for at least 1 segment before returning the manifest.
            var body: String? = null
            // Waits up to 10 s for data; if none arrives or no listed segment is in the map, the
            // receiver gets 503.
            if (bridge.waitForData(10_000L)) {
                val latest = bridge.latestSegmentIndex
                if (latest >= 0) {
                    // The full range 0..latest is exposed.
                    val range = 0L..latest
                    // Every number from 0 up to the newest is tried and missing ones are skipped;
                    // e.g. latest 4 with 2 missing lists 0, 1, 3, 4 with MEDIA-SEQUENCE 0.
                    val entries = range.mapNotNull { bridge.segments[it] }
                    if (entries.isNotEmpty()) {
                        val firstSeq = entries.first().sequence
                        body = buildString {
                            // EVENT type means entries are only appended, never removed, which
                            // matches listing the full range from 0.
                            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:EVENT\n#EXT-X-TARGETDURATION:10\n")
                            append("#EXT-X-MEDIA-SEQUENCE:$firstSeq\n")
                            // START at offset 0 points the player at the beginning of the list
                            // rather than at its newest end.
                            append("#EXT-X-START:TIME-OFFSET=0,PRECISE=YES\n")
                            for (seg in entries) {
                                // Clamped to 0.5–10 s to stay within TARGETDURATION 10, e.g. 12.0
                                // gives 10.000.
                                append("#EXTINF:" + "%.3f".format(Locale.US, seg.durationSec.coerceIn(0.5, 10.0)) + ",\n")
                                append("/vod_hls/" + bridge.sessionId + "/seg_" + seg.sequence + ".ts\n")
                            }
                            // ENDLIST is added once the bridge reports finished, which closes the
                            // list as a complete VOD playlist.
                            if (bridge.finished) {
                                append("#EXT-X-ENDLIST\n")
                            }
                        }
                    }
                }
            }
            if (body == null) {
                writeTextResponse(out, 503, "Transcode segments not ready")
                return
            }

            val bytes = body.toByteArray(StandardCharsets.UTF_8)
            val headers = StringBuilder()
                .append("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: application/vnd.apple.mpegurl\r\n")
                .append("Content-Length: ${bytes.size}\r\n")
                .append("Cache-Control: no-cache, no-store, must-revalidate\r\n")
                .apply { addCorsHeaders(this) }
                .append("Connection: close\r\n\r\n")
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            out.write(headers)
            if (method != "HEAD") out.write(bytes)
            out.flush()
            return
        }

        if (last.startsWith("seg_") && last.endsWith(".ts")) {
            val numeric = last.removePrefix("seg_").removeSuffix(".ts").toLongOrNull()
            val bytes = numeric?.let {
                // The transcoder may still be producing. Wait (bounded) for the segment to appear.
                val deadline = System.currentTimeMillis() + 6_000L
                var found: HlsSegment? = null
                // Polls every 50 ms for up to 6 s, leaving early once the bridge stops running,
                // reports finished, or this thread is interrupted.
                while (bridge.running.get() && System.currentTimeMillis() < deadline) {
                    found = bridge.segments[it]
                    if (found != null) break
                    if (bridge.finished) break
                    try {
                        Thread.sleep(50L)
                    } catch (ignored: InterruptedException) {
                        break
                    }
                }
                // One last lookup catches a segment that appeared as the loop ended, or one from a
                // bridge whose running flag is already false.
                if (found == null) found = bridge.segments[it]
                found
            }?.bytes
            // A segment still missing after the wait, or a name that does not parse, gets 404.
            if (bytes == null) {
                writeTextResponse(out, 404, "Segment not found")
                return
            }
            val headers = StringBuilder()
                .append("HTTP/1.1 200 OK\r\n")
                .append("Content-Type: video/mp2t\r\n")
                .append("Content-Length: ${bytes.size}\r\n")
                .append("Cache-Control: public, max-age=60\r\n")
                .apply { addCorsHeaders(this) }
                .append("Connection: close\r\n\r\n")
                .toString()
                .toByteArray(StandardCharsets.UTF_8)
            out.write(headers)
            if (method != "HEAD") out.write(bytes)
            out.flush()
            return
        }
        writeTextResponse(out, 404, "Unknown vod_hls resource")
    }

    // ── Helpers ─────────────────────────────────────────────────────────────
    fun localAddress(networkHost: String?): String? {
        // 1) UDP-connect trick against the given receiver host.
        if (!networkHost.isNullOrBlank()) {
            // Connecting a UDP socket sends no packet; it only makes the system pick the local
            // address that routes toward networkHost. Wildcard and 127.x results are rejected, and
            // the lookup moves on.
            runCatching {
                DatagramSocket().use { socket ->
                    socket.connect(InetAddress.getByName(networkHost.trim()), 8009)
                    val ip = socket.localAddress?.hostAddress
                    // This return leaves localAddress itself from inside use, which still closes
                    // the socket.
                    if (!ip.isNullOrBlank() && ip != "0.0.0.0" && !ip.startsWith("127.")) return ip
                }
            }
        }
        // 2) WifiManager connection info.
        runCatching {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val ipInt = wm?.connectionInfo?.ipAddress ?: 0
            if (ipInt != 0) {
                val ip = "${ipInt and 0xff}.${(ipInt shr 8) and 0xff}.${(ipInt shr 16) and 0xff}.${(ipInt shr 24) and 0xff}"
                if (ip != "0.0.0.0" && !ip.startsWith("127.")) return ip
            }
        }
        // 3) NetworkInterface fallback.
        runCatching {
            // Last resort: the first IPv4 site-local address (10.x, 172.16–31.x, 192.168.x) on an
            // up, non-loopback interface, skipping interfaces whose names start with the listed
            // prefixes.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase()
                if (name.startsWith("rmnet") || name.startsWith("tun") || name.startsWith("p2p") ||
                    name.startsWith("ppp") || name.startsWith("dummy")
                ) continue
                for (addr in iface.inetAddresses) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress && addr.isSiteLocalAddress) {
                        return addr.hostAddress
                    }
                }
            }
        }
        // null makes callers fall back to loopback.
        return null
    }

    /**
     * Reads one line a byte at a time; each byte becomes one char, so non-ASCII header bytes are
     * not decoded as UTF-8. A CR right before LF is dropped, so GET / HTTP/1.1 followed by CR LF
     * gives GET / HTTP/1.1. At end of stream a partial line is returned, or null if nothing was
     * read.
     */
    private fun readHttpLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        var previousCr = false
        while (true) {
            val value = input.read()
            if (value == -1) return if (sb.isEmpty()) null else sb.toString()
            if (value == '\n'.code) {
                if (previousCr && sb.endsWith("\r")) sb.setLength(sb.length - 1)
                return sb.toString()
            }
            previousCr = value == '\r'.code
            sb.append(value.toChar())
        }
    }

    // ── Playlist rewriting with per-target HMAC ─────────────────────────────
    private fun rewritePlaylist(
        manifest: String,
        baseUrl: String,
        proxyBase: String,
        sessionToken: String
    ): String {
        // base is the final upstream URL after redirects; each reference is resolved against it.
        val base = Uri.parse(baseUrl)
        val output = StringBuilder(manifest.length + 1024)
        // Lines are trimmed, and blank lines stay blank, so tag and URI order is kept.
        manifest.lines().forEach { originalLine ->
            val line = originalLine.trim()
            when {
                line.isEmpty() -> output.appendLine()
                line.startsWith("#") -> {
                    // Rewrite the URI="..." attribute of selected tags.
                    if (line.startsWith("#EXT-X-KEY") || line.startsWith("#EXT-X-MEDIA") || line.startsWith("#EXT-X-MAP")) {
                        // Only the first URI="..." in the tag is replaced; +5 skips the five
                        // characters URI=" to reach the value. A tag with no closing quote, or
                        // with no URI at all, such as #EXT-X-MEDIA-SEQUENCE which also matches the
                        // prefix, is copied unchanged.
                        val uriStart = line.indexOf("URI=\"").let { if (it >= 0) it + 5 else -1 }
                        val uriEnd = uriStart.takeIf { it >= 0 }?.let { line.indexOf('"', it) } ?: -1
                        if (uriStart >= 0 && uriEnd >= 0) {
                            val raw = line.substring(uriStart, uriEnd)
                            // Key, rendition and init-segment URIs are made absolute,
                            // Base64-encoded and signed like segment lines, so serveProxy will
                            // accept them.
                            val absolute = resolveUri(base, raw).toString()
                            val b64 = Base64.encodeToString(
                                absolute.toByteArray(StandardCharsets.UTF_8),
                                Base64.URL_SAFE or Base64.NO_WRAP
                            )
                            val h = signUrl(sessionToken, absolute)
                            // Only the value between the quotes changes; the other attributes
                            // before and after it are kept.
                            val replaced = line.substring(0, uriStart) +
                                proxyBase + "/proxy?s=" + sessionToken + "&u=" + b64 + "&h=" + h +
                                line.substring(uriEnd)
                            output.appendLine(replaced)
                        } else {
                            output.appendLine(line)
                        }
                    } else {
                        output.appendLine(line)
                    }
                }
                else -> {
                    // Segment or nested playlist reference: route it back through the proxy
                    // with a signed target.
                    val resolved = resolveUri(base, line)
                    val absolute = resolved.toString()
                    val b64 = Base64.encodeToString(
                        absolute.toByteArray(StandardCharsets.UTF_8),
                        Base64.URL_SAFE or Base64.NO_WRAP
                    )
                    val h = signUrl(sessionToken, absolute)
                    // ext=.m3u8 marks nested playlists, so serveProxy rewrites them too even when
                    // their content type is generic; everything else is tagged .ts.
                    val path = resolved.path
                    val ext = if (path != null) {
                        if (path.lowercase().endsWith(".m3u8")) "&ext=.m3u8" else "&ext=.ts"
                    } else {
                        "&ext=.ts"
                    }
                    output.appendLine(proxyBase + "/proxy?s=" + sessionToken + "&u=" + b64 + "&h=" + h + ext)
                }
            }
        }
        return output.toString()
    }

    /**
     * HMAC-SHA256 under this instance's random key over the token, one zero byte, then the
     * absolute URL; the zero byte keeps token and URL apart in the MAC input. The 32-byte MAC
     * becomes 43 URL-safe Base64 characters without padding. A new Mac is made per call, so
     * connection threads share no MAC state.
     */
    private fun signUrl(sessionToken: String, absoluteUrl: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secretKey, "HmacSHA256"))
        mac.update(sessionToken.toByteArray(StandardCharsets.UTF_8))
        mac.update(0)
        mac.update(absoluteUrl.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(mac.doFinal(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        private const val TAG = "LocalCastProxyServer"

        private fun mimeTypeFor(url: String): String {
            val ln = url.substringBefore('?').lowercase()
            return when {
                ln.endsWith(".m3u8") -> "application/x-mpegURL"
                ln.endsWith(".mpd") -> "application/dash+xml"
                ln.endsWith(".webm") -> "video/webm"
                ln.endsWith(".mkv") -> "video/x-matroska"
                ln.endsWith(".avi") -> "video/x-msvideo"
                ln.endsWith(".ts") -> "video/mp2t"
                else -> "video/mp4"
            }
        }

        /**
         * Volatile, so an instance set on one thread is seen by readers on others.
         */
        @Volatile
        var instance: LocalCastProxyServer? = null

        /**
         * Every response carries these headers, so clients on another origin may read responses
         * and the listed headers.
         */
        private fun addCorsHeaders(sb: StringBuilder) {
            sb.append("Access-Control-Allow-Origin: *\r\n")
            sb.append("Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n")
            sb.append("Access-Control-Allow-Headers: *\r\n")
            sb.append("Access-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type\r\n")
        }

        /**
         * Used for OPTIONS preflight requests.
         */
        private fun writeNoContent(out: BufferedOutputStream) {
            val sb = StringBuilder()
            sb.append("HTTP/1.1 204 No Content\r\n")
            addCorsHeaders(sb)
            sb.append("Connection: close\r\n\r\n")
            out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
            out.flush()
        }

        /**
         * The message is both the reason phrase and the plain-text body, e.g. 404 Not Found with
         * the body Not Found.
         */
        private fun writeTextResponse(out: BufferedOutputStream, code: Int, message: String) {
            val bytes = message.toByteArray(StandardCharsets.UTF_8)
            val sb = StringBuilder()
            sb.append("HTTP/1.1 $code $message\r\n")
            sb.append("Content-Type: text/plain; charset=utf-8\r\n")
            sb.append("Content-Length: ${bytes.size}\r\n")
            addCorsHeaders(sb)
            sb.append("Connection: close\r\n\r\n")
            out.write(sb.toString().toByteArray(StandardCharsets.UTF_8))
            out.write(bytes)
            out.flush()
        }

        /** Resolves a potentially-relative URI against the playlist base. */
        private fun resolveUri(base: Uri, relative: String): Uri = runCatching {
            if (relative.startsWith("http://") || relative.startsWith("https://")) {
                Uri.parse(relative)
            } else {
                Uri.parse(URL(URL(base.toString()), relative).toString())
            }
        }.getOrElse { Uri.parse(relative) }

        /** Same-origin check using scheme + host + port (no java.net.URI). */
        private fun isSameOrigin(a: URL, b: URL): Boolean {
            val pa = a.protocol.lowercase()
            val pb = b.protocol.lowercase()
            if (pa != pb) return false
            if (!a.host.equals(b.host, ignoreCase = true)) return false
            val portA = if (a.port == -1) a.defaultPort else a.port
            val portB = if (b.port == -1) b.defaultPort else b.port
            return portA == portB
        }

        /** Manually follows redirects; session headers are only sent to the starting origin. */
        internal fun openWithRedirects(
            start: String,
            userAgent: String?,
            headers: Map<String, String>,
            range: String?,
            method: String
        ): HttpURLConnection {
            // origin stays fixed as the first URL, so header forwarding is judged against it on
            // every hop, not against the previous hop.
            val origin = URL(start)
            var url = origin
            // Up to six requests are made; if the sixth answer is still a redirect with a
            // Location, the loop ends and the method throws.
            repeat(6) {
                // Each hop, including redirect targets, must be http or https; a redirect to file:
                // or ftp: throws.
                if (url.protocol != "http" && url.protocol != "https") throw IOException("Unsupported Cast stream URL.")
                val conn = url.openConnection() as HttpURLConnection
                // Automatic redirects are off so each hop's origin can be checked before headers
                // are sent.
                conn.instanceFollowRedirects = false
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                val agent = userAgent
                // A blank or missing user agent is replaced by the fixed default string.
                val effective = if (agent.isNullOrBlank()) "Mozilla/5.0 (Linux; Android TV) Mitalin" else agent
                conn.setRequestProperty("User-Agent", effective)
                if (isSameOrigin(origin, url)) {
                    // Caller headers named User-Agent or Range are skipped, so the explicit values
                    // set here win.
                    headers.forEach { (k, v) ->
                        if (!k.equals("User-Agent", ignoreCase = true) &&
                            !k.equals("Range", ignoreCase = true)
                        ) conn.setRequestProperty(k, v)
                    }
                }
                // Range goes to every hop, including hops on other origins.
                if (!range.isNullOrBlank()) conn.setRequestProperty("Range", range)
                conn.connect()
                val code = conn.responseCode
                // Any code that is not a redirect, errors included, is returned for the caller to
                // read.
                if (code !in intArrayOf(
                        HttpURLConnection.HTTP_MOVED_PERM,
                        HttpURLConnection.HTTP_MOVED_TEMP,
                        HttpURLConnection.HTTP_SEE_OTHER,
                        307,
                        308
                    )
                ) return conn
                val location = conn.getHeaderField("Location")
                // A redirect without Location is returned as it is.
                if (location.isNullOrBlank()) return conn
                // Each redirect's connection is closed before the next hop.
                conn.disconnect()
                url = URL(url, location)
            }
            throw IOException("Too many Cast stream redirects.")
        }
    }
}
