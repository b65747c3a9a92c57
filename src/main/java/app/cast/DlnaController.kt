/*
 * Drives a DLNA renderer through SOAP AVTransport actions posted with OkHttp. startPlayback sends
 * Stop, then SetAVTransportURI with DIDL-Lite metadata, then Play, and seeks for non-live media
 * with a start position. It then marks the session active, reports BUFFERING and starts one daemon
 * executor that runs task 4 of DispatchRunnable every second. stop ends the session, and it acts
 * only on its first call after a start. Each state change replaces the immutable status copy and
 * passes it to the listener.
 */
package app.cast

import app.dispatch2.DispatchRunnable
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Plays a stream on a DLNA / UPnP MediaRenderer through its AVTransport service (SOAP over HTTP)
 * and follows the renderer's state by polling it every second.
 */
class DlnaController(
    val device: CastDevice,
    val httpClient: OkHttpClient,
    statusListener: (CastRemoteStatus) -> Unit,
    val closeCallback: () -> Unit,
) {
    val stateListener: (CastRemoteStatus) -> Unit = statusListener

    /**
     * Volatile so the poller thread and callers see the latest copy; every update swaps in a whole
     * new copy instead of changing fields.
     */
    @Volatile
    var state = CastRemoteStatus(isConnected = true)

    /** Set while a session plays; cleared once by stop. */
    val active = AtomicBoolean(false)

    /** Polls in a row where the renderer answered neither request. */
    val retryCount = AtomicInteger(0)

    /** Set once the renderer has reported PLAYING or PAUSED. */
    val released = AtomicBoolean(false)

    /**
     * Created on the first successful start and reused by later starts; stop shuts it down and
     * nulls it, so the next start builds a new one.
     */
    private var poller: ScheduledExecutorService? = null

    /** Loads [url] on the renderer and starts it; false when the renderer refuses. */
    fun startPlayback(url: String, contentType: String?, media: CastMediaRequest): Boolean {
        // Without an AVTransport control URL no action can be sent, so the start fails at once.
        val controlUrl = device.avTransportControlUrl ?: return false
        val mime = contentType ?: "video/mp4"
        // The title and URL are escaped inside the DIDL, and the whole DIDL is escaped again below
        // because it travels as text inside CurrentURIMetaData.
        val didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>${escapeXml(media.title)}</dc:title>" +
            "<upnp:class>object.item.videoItem</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:*\">${escapeXml(url)}</res></item></DIDL-Lite>"
        // The result of this Stop is ignored, so an idle renderer that refuses it does not block
        // the start; only SetAVTransportURI and Play failures return false.
        invokeAction(controlUrl, AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>")
        invokeAction(
            controlUrl, AV_TRANSPORT, "SetAVTransportURI",
            "<InstanceID>0</InstanceID><CurrentURI>${escapeXml(url)}</CurrentURI>" +
                "<CurrentURIMetaData>${escapeXml(didl)}</CurrentURIMetaData>",
        ) ?: return false
        invokeAction(controlUrl, AV_TRANSPORT, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>") ?: return false
        // The Seek result is not checked, so a refused seek still lets playback start.
        if (!media.isLive && media.startPositionMs > 0L) seek(media.startPositionMs)
        // Counters are reset before active is set, so the new session starts with no carried-over
        // misses or release flag.
        retryCount.set(0)
        released.set(false)
        active.set(true)
        state = state.copy(isConnected = true, playerState = "BUFFERING", title = media.title, isLive = media.isLive)
        stateListener(state)
        if (poller == null) {
            poller = Executors.newSingleThreadScheduledExecutor { runnable ->
                Thread(runnable, "DlnaPoll-" + device.host).apply { isDaemon = true }
            }.also { it.scheduleWithFixedDelay(DispatchRunnable(4, this), 1L, 1L, TimeUnit.SECONDS) }
        }
        return true
    }

    fun seek(positionMs: Long) {
        val controlUrl = device.avTransportControlUrl ?: return
        invokeAction(
            controlUrl, AV_TRANSPORT, "Seek",
            "<InstanceID>0</InstanceID><Unit>REL_TIME</Unit><Target>${formatTime(positionMs)}</Target>",
        )
        state = state.copy(positionMs = positionMs)
        stateListener(state)
    }

    /**
     * Ends the session once: stops polling, sends Stop to the renderer when [notify] is set, and
     * reports the close.
     */
    fun stop(notify: Boolean) {
        // getAndSet makes every later call a no-op, so closeCallback runs at most once per
        // session.
        if (!active.getAndSet(false)) return
        runCatching { poller?.shutdownNow() }
        poller = null
        if (notify) {
            device.avTransportControlUrl?.let { invokeAction(it, AV_TRANSPORT, "Stop", "<InstanceID>0</InstanceID>") }
        }
        closeCallback()
    }

    fun invokeAction(controlUrl: String, serviceType: String, action: String, args: String): String? =
        sendSoapRequest(controlUrl, serviceType, action, args)

    /** Posts one SOAP action; the response body, or null when the renderer fails or refuses it. */
    fun sendSoapRequest(url: String, service: String, action: String, body: String): String? {
        // For action Play this yields a u:Play element in the AVTransport namespace, with the
        // arguments inside it.
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$action xmlns:u=\"$service\">$body</u:$action></s:Body></s:Envelope>"
        // Network and IO exceptions become null, just like a non-2xx reply; a successful reply
        // with no body gives an empty string.
        return runCatching {
            val request = Request.Builder()
                .url(url)
                .header("SOAPACTION", "\"$service#$action\"")
                .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string().orEmpty() else null
            }
        }.getOrNull()
    }

    companion object {
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

        fun extractTagValue(xml: String, tag: String): String? = CastDiscoveryManager.extractXmlTag(xml, tag)

        /** "H:MM:SS" or "H:MM:SS.mmm" to milliseconds; null for "NOT_IMPLEMENTED" and the like. */
        fun parseTimeToMillis(label: String): Long? {
            // "1:02:03.5" gives 3,600,000 + 120,000 + 3,500 = 3,723,500 ms; "NOT_IMPLEMENTED"
            // splits into one part and returns null.
            val parts = label.trim().split(':')
            if (parts.size != 3) return null
            val hours = parts[0].toLongOrNull() ?: return null
            val minutes = parts[1].toLongOrNull() ?: return null
            val seconds = parts[2].toDoubleOrNull() ?: return null
            return hours * 3_600_000L + minutes * 60_000L + (seconds * 1000.0).toLong()
        }

        fun formatTime(positionMs: Long): String {
            // Milliseconds are dropped and negative values clamp to zero; 3,723,500 gives 3723 s,
            // "1:02:03", with hours unpadded.
            val total = positionMs.coerceAtLeast(0L) / 1000L
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60)
        }

        /**
         * The ampersand is replaced first so the entities added by the later replacements are not
         * escaped again.
         */
        fun escapeXml(text: String): String = text
            .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
    }
}
