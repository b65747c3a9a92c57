/*
 * Maintains one Cast V2 connection to a receiver: outgoing messages are hand-encoded as protobuf
 * CastMessage frames with a 4-byte big-endian length prefix, and incoming frame bodies handed to
 * onMessage are decoded field by field. A device-auth reply sets authorized under authLock, and a
 * RECEIVER_STATUS reply records the transport and session ids under sessionLock, so other threads
 * can wait on either lock for those results. Receiver and media status are merged into one
 * CastRemoteStatus that is pushed to statusListener after each update. Remote events such as
 * CLOSE, a failed load, an idle player, a vanished app or failed auth all end in disconnect.
 */
package app.cast

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import java.security.cert.X509Certificate
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLSocket

class CastChannel(
        device: CastDevice,
        val statusListener: (CastRemoteStatus) -> Unit,
        val closeListener: () -> Unit,
) {
    var socket: SSLSocket? = null
    var outputStream: DataOutputStream? = null
    var executor: ScheduledExecutorService? = null

    /**
     * Set from RECEIVER_STATUS; media commands such as STOP are addressed to this id rather than
     * to receiver-0.
     */
    @Volatile var transportId: String? = null
    @Volatile var sessionId: String? = null
    /**
     * The nonce and certificate must both be set before the deviceauth reply arrives, or
     * verification is skipped and the reply counts as a failure.
     */
    @Volatile var remoteNonce: ByteArray? = null
    @Volatile var peerCertificate: X509Certificate? = null
    /**
     * Null means no deviceauth reply has been handled yet; true or false is the verification
     * result, published under authLock.
     */
    @Volatile var authorized: Boolean? = null
    val connected = AtomicBoolean(false)
    /**
     * Each outgoing JSON request takes the next value, starting at 1, so requestIds never repeat
     * within a session.
     */
    val requestIds = AtomicInteger(1)
    
    /**
     * -1 means no media session is known yet; the positive checks below rely on this.
     */
    @Volatile var mediaSessionId: Long = -1L
    @Volatile var mediaStatus: CastRemoteStatus = CastRemoteStatus()
    
    val sessionLock = Object()
    val authLock = Object()

    /**
     * Only the caller that flips connected from true to false gets past the first check, so
     * teardown and closeListener run once even if several paths call this.
     */
    fun disconnect(stopMedia: Boolean = true) {
        if (!connected.getAndSet(false)) return
        if (stopMedia) {
            runCatching {
                val tid = transportId
                val msid = mediaSessionId
                if (tid != null && msid > 0) {
                    // sendFrame is used instead of send because connected is already false here,
                    // and send would drop these STOP messages.
                    sendFrame(
                            tid,
                            "urn:x-cast:com.google.cast.media",
                            """{"type":"STOP","mediaSessionId":$msid,"requestId":${requestIds.getAndIncrement()}}"""
                    )
                }
                val sid = sessionId
                if (sid != null) {
                    sendFrame(
                            "receiver-0",
                            CAST_V2_RECEIVER_NAMESPACE,
                            """{"type":"STOP","sessionId":"$sid","requestId":${requestIds.getAndIncrement()}}"""
                    )
                }
            }
        }
        // The executor is shut down before the socket is closed, and the fields are nulled so
        // later sends find no stream and return.
        runCatching { executor?.shutdownNow() }
        executor = null
        runCatching { socket?.close() }
        socket = null
        outputStream = null
        closeListener()
    }

    /**
     * Decodes one CastMessage body without its length prefix, then dispatches on namespace and
     * JSON type; any decode error drops the message silently.
     */
    fun onMessage(data: ByteArray) {
        val msg = runCatching {
            var offset = 0
            var source: String? = null
            var destination: String? = null
            var namespace: String? = null
            var payloadUtf8: String? = null
            var payloadBin: ByteArray? = null

            while (offset < data.size) {
                val (tag, tagEnd) = readVarint(data, offset)
                offset = tagEnd
                // A protobuf tag packs the field number above the low 3 wire-type bits, e.g. tag
                // 0x22 = 34 gives field 4, wire type 2.
                val fieldNum = tag ushr 3
                val wireType = tag and 0x07
                when (wireType) {
                    0 -> { // varint
                        // Varint fields (protocol version, payload type) are read only to skip
                        // past them.
                        val (_, v1) = readVarint(data, offset)
                        offset = v1
                    }
                    2 -> { // length-delimited
                        val (len, newOffset) = readVarint(data, offset)
                        offset = newOffset
                        // A length that runs past the buffer or is negative stops parsing; the
                        // fields read so far are still used.
                        if (len < 0 || offset + len > data.size) break
                        when (fieldNum) {
                            2 -> source = String(data, offset, len, StandardCharsets.UTF_8)
                            3 -> destination = String(data, offset, len, StandardCharsets.UTF_8)
                            4 -> namespace = String(data, offset, len, StandardCharsets.UTF_8)
                            6 -> payloadUtf8 = String(data, offset, len, StandardCharsets.UTF_8)
                            7 -> payloadBin = data.copyOfRange(offset, offset + len)
                        }
                        offset += len
                    }
                    else -> break
                }
            }
            DecodedCastMessage(
                    sourceId = source.orEmpty(),
                    destinationId = destination.orEmpty(),
                    namespace = namespace.orEmpty(),
                    payloadUtf8 = payloadUtf8,
                    payloadBinary = payloadBin
            )
        }.getOrNull() ?: return

        // Auth replies carry a binary payload and are handled before the UTF-8 check, which would
        // otherwise drop them.
        if (msg.namespace == "urn:x-cast:com.google.cast.tp.deviceauth") {
            val nonce = remoteNonce
            val cert = peerCertificate
            val result =
                    if (nonce != null && cert != null && msg.payloadBinary != null) {
                        DeviceAuth.verifyDeviceAuth(msg.payloadBinary, nonce, cert)
                    } else false
            // Result is stored and notifyAll is called under authLock so a thread waiting for the
            // handshake sees the value once woken.
            synchronized(authLock) {
                authorized = result
                authLock.notifyAll()
            }
            if (!result) disconnect(stopMedia = false)
            return
        }

        val payload = msg.payloadUtf8 ?: return

        if (msg.namespace == "urn:x-cast:com.google.cast.tp.heartbeat") {
            // A plain substring check on the JSON; any heartbeat containing "PING" gets a PONG
            // back to its sender, or receiver-0 if the source is blank.
            if (payload.contains("\"PING\"")) {
                send(
                        msg.sourceId.ifBlank { "receiver-0" },
                        "urn:x-cast:com.google.cast.tp.heartbeat",
                        """{"type":"PONG"}"""
                )
                return
            }
        }

        val json =
                runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: return
        val type = json.get("type")?.asString.orEmpty()

        if (msg.namespace == "urn:x-cast:com.google.cast.tp.connection" &&
                        type.equals("CLOSE", ignoreCase = true)
        ) {
            disconnect(stopMedia = false)
            return
        }

        when (type) {
            "RECEIVER_STATUS" -> {
                val status = json.getAsJsonObject("status") ?: return
                status.getAsJsonObject("volume")?.let {
                    // A missing level keeps the previous volume, but a missing muted flag resets
                    // mute to false.
                    val level = it.get("level")?.asFloat ?: mediaStatus.volumeFraction
                    val muted = it.get("muted")?.asBoolean ?: false
                    mediaStatus = mediaStatus.copy(volumeFraction = level, isMuted = muted)
                }
                val apps = status.getAsJsonArray("applications")
                var defaultMediaFound = false
                if (apps != null) {
                    for (appEl in apps) {
                        val app = appEl.asJsonObject
                        // Only the application with this fixed appId supplies the transport and
                        // session ids.
                        if (app.get("appId")?.asString == "CC1AD845") {
                            val tid = app.get("transportId")?.asString
                            val sid = app.get("sessionId")?.asString
                            if (!tid.isNullOrBlank()) {
                                transportId = tid
                                sessionId = sid
                                // Waiters on sessionLock are woken only when a non-blank
                                // transportId was stored.
                                synchronized(sessionLock) { sessionLock.notifyAll() }
                            }
                            defaultMediaFound = true
                        }
                    }
                }
                // If ids were learned before and the app is now absent from the list, the receiver
                // app has gone, so the channel closes; before the first sighting, status is just
                // reported.
                if (!defaultMediaFound && transportId != null) {
                    disconnect(stopMedia = false)
                    return
                }
                statusListener(mediaStatus)
            }
            "MEDIA_STATUS" -> {
                val statusArray = json.getAsJsonArray("status") ?: return
                if (statusArray.size() > 0) {
                    val s = statusArray[0].asJsonObject
                    s.get("mediaSessionId")?.let { mediaSessionId = it.asLong }
                    val nextState = s.get("playerState")?.asString ?: mediaStatus.playerState
                    val idleReason = s.get("idleReason")?.asString
                    // Any IDLE state that carries an idleReason ends the connection.
                    if (nextState.equals("IDLE", ignoreCase = true) && (idleReason in listOf("CANCELLED", "INTERRUPTED", "FINISHED", "ERROR") || idleReason != null)) {
                        disconnect(stopMedia = false)
                        return
                    }
                    // Missing fields fall back to the last known values, e.g. currentTime 12.345
                    // becomes positionMs 12345; a null or non-positive duration keeps the previous
                    // duration.
                    val nextPositionSec = s.get("currentTime")?.asDouble ?: (mediaStatus.positionMs / 1000.0)
                    val nextDurationSec =
                            s.getAsJsonObject("media")?.get("duration")
                                    ?.takeIf { !it.isJsonNull }
                                    ?.asDouble
                                    ?.takeIf { it > 0.0 }
                                    ?: (mediaStatus.durationMs / 1000.0)
                    mediaStatus =
                            mediaStatus.copy(
                                    playerState = nextState,
                                    positionMs = (nextPositionSec * 1000.0).toLong().coerceAtLeast(0L),
                                    durationMs = (nextDurationSec * 1000.0).toLong().coerceAtLeast(0L),
                            )
                    statusListener(mediaStatus)
                } else {
                    // An empty status array after a media session existed is treated as the media
                    // being gone.
                    if (transportId != null && mediaSessionId > 0) {
                        disconnect(stopMedia = false)
                        return
                    }
                }
            }
            "LOAD_CANCELLED", "LOAD_FAILED" -> {
                disconnect(stopMedia = false)
            }
        }
    }

    /**
     * Shares the instance lock with sendFrame so an auth frame and a regular frame never
     * interleave on the stream.
     */
    @Synchronized
    fun sendAuthMessage(payload: ByteArray) {
        if (!connected.get()) return
        val out = outputStream ?: return
        runCatching {
            // The 4-byte big-endian length written by writeInt is what the receiver uses to
            // delimit frames.
            val frame = encodeAuthMessage(payload)
            out.writeInt(frame.size)
            out.write(frame)
            out.flush()
        }
    }

    /**
     * Public entry point that drops messages once the channel is disconnected.
     */
    fun send(destination: String, namespace: String, payloadUtf8: String) {
        if (!connected.get()) return
        sendFrame(destination, namespace, payloadUtf8)
    }

    @Synchronized
    fun sendFrame(destination: String, namespace: String, payloadUtf8: String) {
        val out = outputStream ?: return
        runCatching {
            val buffer = ByteArrayOutputStream(payloadUtf8.length + 128)
            // 0x08 0x00 is field 1 as a varint with value 0, the protocol version.
            buffer.write(0x08); buffer.write(0x00)
            writeString(buffer, 2, "sender-0")
            writeString(buffer, 3, destination)
            writeString(buffer, 4, namespace)
            // 0x28 is field 5 as a varint; value 0 marks the payload as UTF-8 text in field 6.
            buffer.write(0x28); buffer.write(0x00)
            writeString(buffer, 6, payloadUtf8)
            val bytes = buffer.toByteArray()
            out.writeInt(bytes.size)
            out.write(bytes)
            out.flush()
        }
    }

    /**
     * Builds a LOAD request for the media namespace; nothing is sent when no destination
     * (transport id) is known.
     */
    fun loadMedia(targetDestination: String?, proxiedUrl: String, contentType: String, request: CastMediaRequest) {
        if (targetDestination == null) return
        val requestId = requestIds.getAndIncrement()
        // Start is converted to seconds, e.g. 90500 ms becomes 90.5; live streams and non-positive
        // starts give 0.
        val safeStart = if (request.isLive) 0.0 else (request.startPositionMs / 1000.0).takeIf { request.startPositionMs > 0 } ?: 0.0

        val metadata = JsonObject().apply {
            addProperty("metadataType", 0)
            addProperty("title", request.title)
            if (!request.subtitle.isNullOrBlank()) addProperty("subtitle", request.subtitle)
            if (!request.imageUrl.isNullOrBlank()) {
                val images = JsonArray()
                JsonObject().apply { addProperty("url", request.imageUrl) }.also { images.add(it) }
                add("images", images)
            }
        }

        // HLS is detected from the content type ("mpegurl" or "m3u") or a ".m3u8" URL, and it
        // selects the fixed segment-format fields below.
        val isHls = contentType.contains("mpegurl", ignoreCase = true) || contentType.contains("m3u", ignoreCase = true) || proxiedUrl.contains(".m3u8", ignoreCase = true)
        
        val mediaInfo = JsonObject().apply {
            addProperty("contentId", proxiedUrl)
            // HLS streams are always announced as "application/x-mpegURL"
            addProperty("contentType", if (isHls) "application/x-mpegURL" else contentType)
            addProperty("streamType", if (request.isLive) "LIVE" else "BUFFERED")
            if (isHls) {
                addProperty("hlsSegmentFormat", "ts")
                addProperty("hlsVideoSegmentFormat", "mpeg2_ts")
            }
            add("metadata", metadata)
        }

        val loadMsg = JsonObject().apply {
            addProperty("type", "LOAD")
            addProperty("requestId", requestId)
            sessionId?.let { addProperty("sessionId", it) }
            addProperty("autoplay", true)
            if (!request.isLive && safeStart > 0.0) addProperty("currentTime", safeStart)
            add("media", mediaInfo)
        }

        // Listeners see BUFFERING with the requested title and start position immediately, before
        // any MEDIA_STATUS reply.
        mediaStatus = mediaStatus.copy(
            playerState = "BUFFERING",
            positionMs = request.startPositionMs,
            title = request.title
        )
        statusListener(mediaStatus)
        send(
            targetDestination, 
            "urn:x-cast:com.google.cast.media",
            loadMsg.toString()
        )
    }

    companion object {
        private const val CAST_V2_RECEIVER_NAMESPACE = "urn:x-cast:com.google.cast.receiver"

        // Reads a protobuf varint at the given offset; returns the value and the offset after it.
        fun readVarint(source: ByteArray, offset: Int): Pair<Int, Int> {
            var result = 0
            var shift = 0
            var cursor = offset
            while (cursor < source.size) {
                val b = source[cursor].toInt() and 0xFF
                cursor += 1
                result = result or ((b and 0x7F) shl shift)
                if ((b and 0x80) == 0) break
                shift += 7
            }
            return result to cursor
        }

        /**
         * Emits 7 bits per byte with the high bit set while more remain, e.g. 300 becomes 0xAC
         * 0x02.
         */
        fun writeVarint(out: java.io.ByteArrayOutputStream, value: Int) {
            var v = value
            while ((v and 0x7F.inv()) != 0) {
                out.write((v and 0x7F) or 0x80)
                v = v ushr 7
            }
            out.write(v and 0x7F)
        }

        fun writeString(out: java.io.ByteArrayOutputStream, field: Int, value: String) {
            val bytes = value.toByteArray(StandardCharsets.UTF_8)
            // Tag = field number shifted left 3 with wire type 2, e.g. field 2 gives 0x12, then
            // the UTF-8 byte length, then the bytes.
            writeVarint(out, (field shl 3) or 2)
            writeVarint(out, bytes.size)
            out.write(bytes)
        }

        /**
         * Same layout as sendFrame but with fixed endpoints, the deviceauth namespace and payload
         * type 1, so the bytes go in field 7 instead of field 6.
         */
        fun encodeAuthMessage(payload: ByteArray): ByteArray {
            val out = ByteArrayOutputStream(payload.size + 128)
            // protocol version = 0
            out.write(0x08); out.write(0x00)
            // sourceId
            writeString(out, 2, "sender-0")
            // destinationId
            writeString(out, 3, "receiver-0")
            // namespace
            writeString(out, 4, "urn:x-cast:com.google.cast.tp.deviceauth")
            // Payload type: 1 (BINARY)
            out.write(0x28); out.write(0x01)
            // binary_payload
            DeviceAuth.writeLengthDelimited(out, 7, payload)
            return out.toByteArray()
        }
    }
}
