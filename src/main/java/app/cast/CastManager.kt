/*
 * Tracks Cast and DLNA targets on the local network and the state of a single playback session.
 * startDiscovery takes a multicast lock, replays cached devices, starts NSD browsing for Google
 * Cast services and queues scan tasks on a cached daemon thread pool. Devices passed to addDevice
 * are stored in the id-keyed map, persisted to preferences, and the deduplicated list is posted to
 * the main thread. Playback commands run on the executor. The companion's applyStatus and
 * resetSession write the shared volatile session fields and call updateProgress, which queues
 * throttled resume saves for non-live media.
 */
package app.cast

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import app.compat.StreamHelper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.mitalin.iptv.data.BackgroundSync

/**
 * Coordinates Cast discovery and playback control.
 */
class CastDiscoveryManager(context: Context) {
    /**
     * The three locks start null. startDiscovery creates only the multicast lock, and releaseLocks
     * releases the wake and Wi-Fi locks only when they are held.
     */
    var wakeLock: PowerManager.WakeLock? = null
    var wifiLock: WifiManager.WifiLock? = null
    var multicastLock: WifiManager.MulticastLock? = null

    val appContext: Context = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    val executor: ExecutorService = Executors.newCachedThreadPool(NamedThreadFactory())
    /**
     * One LocalCastProxyServer is shared, created once by double-checked locking on its companion
     * and built from the application context.
     */
    val proxy: LocalCastProxyServer = LocalCastProxyServer.instance
        ?: synchronized(LocalCastProxyServer) {
            LocalCastProxyServer.instance
                ?: LocalCastProxyServer(appContext.applicationContext).also { LocalCastProxyServer.instance = it }
        }
    /**
     * These timeouts bound the blocking eureka_info and UPnP descriptor fetches, which run on
     * executor threads.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder().run {
        connectTimeout(6, TimeUnit.SECONDS)
        readTimeout(10, TimeUnit.SECONDS)
        build()
    }
    val prefs: SharedPreferences =
        appContext.getSharedPreferences("mitalin_cast_devices", Context.MODE_PRIVATE)
    val gson: Gson = Gson()

    // Discovery
    val devices = ConcurrentHashMap<String, CastDevice>()
    var nsdListener: NsdDiscoveryListener? = null
    /**
     * The copy-on-write set lets listeners be added or removed while another thread iterates it.
     */
    val listeners = CopyOnWriteArraySet<CastListener>()
    /**
     * Ensures discoverServices is registered only once; it is reset to false if that call throws,
     * so a later startDiscovery retries.
     */
    val started = AtomicBoolean(false)

    // Current session
    @Volatile
    var currentDevice: CastDevice? = null

    /**
     * Its isLive, contentId, durationMs and streamUrl drive progress saving and isCurrentDevice.
     */
    @Volatile
    var currentSession: CastMediaRequest? = null

    /** The normalized Cast state exposed to callers. */
    @Volatile
    var playbackState: CastRemoteStatus = CastRemoteStatus()

    /**
     * Either controller being non-null, together with currentDevice, makes hasActiveSession true;
     * disconnect and resetSession both clear them.
     */
    var dlnaController: DlnaController? = null

    var castController: CastChannel? = null

    /** Offset added to the reported position of non-live media. */
    @Volatile
    var castOffsetMs: Long = 0

    /**
     * Wall-clock time of the last queued progress save, used by updateProgress to allow at most
     * one non-stop save per 9000 ms.
     */
    var lastPollTime: Long = 0

    /**
     * The new listener receives the device list and, if a device is connected, its last status
     * synchronously on the caller's thread.
     */
    fun addListener(listener: CastListener) {
        listeners.add(listener)
        // Immediately push current state to the new listener
        listener.onItems(getDeviceList())
        currentDevice?.let { listener.onStatus(it, playbackState) }
    }

    fun setVolume(level: Float) {
        executor.execute(VolumeRunnable(this, level))
    }

    fun seek(position: Long) {
        executor.execute(PositionRunnable(this, position, 0))
    }

    /**
     * Safe to call repeatedly for the lock and NSD parts: the lock is created once and acquired
     * only if not held, and NSD starts once per started flag. Cached devices are dispatched and
     * both scan tasks are queued on every call.
     */
    fun startDiscovery() {
        val appContext = this.appContext
        BackgroundSync.logBackground(appContext, "cast discovery start requested")
        // The multicast lock is best-effort.
        runCatching {
            // With reference counting off, a single release frees the lock however many times
            // acquire ran.
            if (multicastLock == null) {
                val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val lock = wifi?.createMulticastLock("sample_cast_discovery")?.apply {
                    setReferenceCounted(false)
                }
                multicastLock = lock
            }
            multicastLock?.takeIf { !it.isHeld }?.acquire()
        }

        // Each cached device gets its own DispatchTask on the executor before live discovery is
        // started.
        loadCachedDevices().forEach { device ->
            executor.execute(DispatchTask(this, 1, device))
        }

        // Start NSD discovery for _googlecast._tcp.
        if (started.compareAndSet(false, true)) {
            val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
            if (nsdManager != null) {
                val listener = NsdDiscoveryListener(nsdManager, this)
                nsdListener = listener
                val result = runCatching {
                    nsdManager.discoverServices("_googlecast._tcp.", NsdManager.PROTOCOL_DNS_SD, listener)
                }
                // The flag is cleared on failure, but nsdListener still holds the listener that
                // failed to register.
                if (result.exceptionOrNull() != null) {
                    started.set(false)
                }
            }
        }

        executor.execute(DeviceScanTask(this, 3))

        executor.execute(DeviceScanTask(this, 0))
    }

    /**
     * Threads are named sample-cast-1, sample-cast-2 and so on, and are daemons, so they do not
     * keep the process alive.
     */
    private class NamedThreadFactory : ThreadFactory {
        private val nextId = AtomicInteger(1)
        override fun newThread(r: Runnable): Thread {
            return Thread(r, "sample-cast-${nextId.getAndIncrement()}").apply {
                isDaemon = true
            }
        }
    }

    /**
     * A later report with the same id replaces the earlier entry in the map and moves it to the
     * head of the cache. The list is built on the calling thread and then posted.
     */
    fun addDevice(device: CastDevice) {
        devices[device.id] = device
        cacheDevice(device)
        val list = getDeviceList()
        mainHandler.post(DispatchTask(this, 2, list))
    }

    fun releaseLocks() {
        runCatching {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
            if (wifiLock?.isHeld == true) {
                wifiLock?.release()
            }
        }
    }

    fun cacheDevice(device: CastDevice) {
        runCatching {
            val cached = loadCachedDevices().toMutableList()
            cached.removeAll { it.id == device.id }
            cached.add(0, device)
            val bounded = cached.take(8)
            prefs.edit().putString("cached_list", gson.toJson(bounded)).apply()
        }
    }

    /**
     * Returns an empty list when nothing is stored, when the JSON parses to null, or when parsing
     * throws on malformed data.
     */
    fun loadCachedDevices(): List<CastDevice> {
        val emptyList = emptyList<CastDevice>()
        return try {
            val raw = prefs.getString("cached_list", null) ?: return emptyList
            val type = object : TypeToken<MutableList<CastDevice>>() {}.type
            gson.fromJson(raw, type) ?: return emptyList
        } catch (e: Throwable) {
            emptyList
        }
    }

    /**
     * Skips saving when there is no session, the media is live, contentId is null, or both
     * position and duration are zero or less. Duration prefers the receiver's value and falls back
     * to the session's.
     */
    fun updateProgress(isStopping: Boolean) {
        val session = currentSession ?: return
        if (session.isLive) return
        val key = session.contentId ?: return
        val position = playbackState.positionMs.coerceAtLeast(0)
        val duration = if (playbackState.durationMs > 0) playbackState.durationMs else session.durationMs
        if (position <= 0 && duration <= 0) return

        // Persist progress on explicit stops, otherwise at most once per ~9 seconds.
        val now = System.currentTimeMillis()
        // If a save is queued at t=100000, non-stop calls are ignored until t=109000.
        // isStopping=true bypasses the wait and restarts it.
        if (!isStopping && now - lastPollTime < 9000L) return
        lastPollTime = now

        executor.execute(PersistResumeRunnable(this, duration, position, key, session))
    }

    fun removeListener(listener: CastListener) {
        listeners.remove(listener)
    }

    /**
     * Only the first Google Cast and first DLNA entry of each host survive, and devices of any
     * other protocol are dropped. A host with Cast "Den" and DLNA "den" yields only the Cast
     * entry; with DLNA "Den TV" it yields both. The sort is stable, so ties keep grouping order.
     */
    fun getDeviceList(): List<CastDevice> {
        // One entry per host: Google Cast first, DLNA only when its name differs.
        val unique = devices.values.groupBy { it.host }.values.flatMap { group ->
            val googleCast = group.firstOrNull { it.protocol == CastProtocol.GOOGLE_CAST }
            val dlna = group.firstOrNull { it.protocol == CastProtocol.DLNA }
            listOfNotNull(
                googleCast,
                dlna?.takeIf {
                    googleCast == null || !it.name.equals(googleCast.name, ignoreCase = true)
                },
            )
        }
        return unique.sortedWith(compareBy<CastDevice> { it.protocol.ordinal })
    }

    /**
     * Progress is saved before any field is cleared, because updateProgress reads currentSession
     * and playbackState. The last position is captured for PositionRunnable. Unlike resetSession,
     * this neither releases locks nor stops the proxy, and the old controllers go to a
     * BackgroundTask.
     */
    fun disconnect() {
        updateProgress(true)
        val lastPosition = playbackState.positionMs
        currentDevice = null
        currentSession = null
        playbackState = CastRemoteStatus()
        castOffsetMs = 0
        // The controllers are released on the executor.
        val oldController = castController
        val oldDlna = dlnaController
        dlnaController = null
        castController = null
        executor.execute(BackgroundTask(oldController, oldDlna, this))
        (appContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(8409)
        mainHandler.post(PositionRunnable(this, lastPosition, 2))
    }

    // Reads the device name from the Cast device's eureka_info endpoint.
    fun fetchEurekaName(host: String): String? {
        return try {
            val request = Request.Builder()
                .url("http://$host:8008/setup/eureka_info")
                .get()
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body?.string() ?: return@use null
                val json = JsonParser.parseString(body).asJsonObject
                val nameElem = json.get("name")
                val name = nameElem?.asString
                // Blank names count as missing.
                if (name.isNullOrBlank()) null else name
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * True only while a device is set and at least one controller exists.
     */
    val hasActiveSession: Boolean
        get() = currentDevice != null && (dlnaController != null || castController != null)

    /**
     * Compares the stream URL by exact string equality; a null or blank url never counts as
     * current.
     */
    fun isCurrentDevice(url: String?): Boolean =
        hasActiveSession && !url.isNullOrBlank() && currentSession?.streamUrl == url

    /**
     * PLAYING or BUFFERING queue scan task code 2; any other state, including the default, queues
     * code 1.
     */
    fun togglePlayback() {
        if (playbackState.playerState == "PLAYING" || playbackState.playerState == "BUFFERING") {
            executor.execute(DeviceScanTask(this, 2))
        } else {
            executor.execute(DeviceScanTask(this, 1))
        }
    }

    /** Converts a minimal UPnP device-description response into a DLNA cast target. */
    fun fetchDlnaDevice(location: String): CastDevice? {
        return try {
            val request = Request.Builder()
                .url(location)
                .get()
                .build()
            httpClient.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bodyStr = resp.body?.string() ?: return@use null

                // Reject descriptors without an AVTransport service.
                if (!bodyStr.contains("AVTransport", ignoreCase = true)) return@use null

                val uri = URI(location)
                val host = uri.host ?: return@use null
                val port = if (uri.port > 0) uri.port else 80

                val friendlyName = extractXmlTag(bodyStr, "friendlyName") ?: "Smart TV ($host)"
                val model = extractXmlTag(bodyStr, "modelName") ?: ""
                val udn = extractXmlTag(bodyStr, "UDN") ?: "$host:$port"

                // Discover service control endpoints.
                var avTransportUrl = ""
                var renderUrl: String? = null

                val serviceRegex = Regex("<service>(.*?)</service>", RegexOption.DOT_MATCHES_ALL)
                // Blocks without a controlURL are skipped. If several blocks match the same
                // service type, the last one wins.
                serviceRegex.findAll(bodyStr).map { it.groupValues[1] }.toList().forEach { block ->
                    val type = extractXmlTag(block, "serviceType") ?: ""
                    var controlUrl = extractXmlTag(block, "controlURL") ?: ""
                    if (controlUrl.isBlank()) return@forEach
                    // Resolve relative controlURL values against the descriptor location.
                    if (!controlUrl.startsWith("http://", ignoreCase = true) &&
                        !controlUrl.startsWith("https://", ignoreCase = true)
                    ) {
                        controlUrl = runCatching {
                            URI(location).resolve(controlUrl).toString()
                        }.getOrDefault(controlUrl)
                    }
                    if (type.contains("AVTransport", ignoreCase = true)) {
                        avTransportUrl = controlUrl
                    } else if (type.contains("RenderingControl", ignoreCase = true)) {
                        renderUrl = controlUrl
                    }
                }

                if (avTransportUrl.isBlank()) return@use null

                CastDevice(
                    id = udn,
                    name = friendlyName,
                    modelName = model,
                    host = host,
                    port = port,
                    protocol = CastProtocol.DLNA,
                    avTransportControlUrl = avTransportUrl,
                    renderingControlUrl = renderUrl
                )
            }
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        @Volatile
        var instance: CastDiscoveryManager? = null

        /** Returns the shared instance, creating it on first use. */
        fun getInstance(context: Context): CastDiscoveryManager =
            instance ?: synchronized(this) {
                instance ?: CastDiscoveryManager(context.applicationContext).also { instance = it }
            }

        /**
         * Accepts an optional namespace prefix and attributes, then returns the trimmed inner text
         * of the first match, stopping at the first closing tag. For example, <dev:friendlyName
         * x="1"> Den </dev:friendlyName> yields "Den". The tag is inserted into the pattern as is.
         */
        fun extractXmlTag(xml: String, tag: String): String? {
            val regex = Regex("<(?:\\w+:)?$tag(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$tag>", RegexOption.DOT_MATCHES_ALL)
            return regex.find(xml)?.groupValues?.getOrNull(1)?.trim()
        }

        /** Returns the value of the Location header in an HTTP-style response, if any. */
        fun parseLocationHeader(response: String): String? {
            for (line in response.lines()) {
                val colon = line.indexOf(':')
                if (colon > 0) {
                    val header = line.substring(0, colon).trim().lowercase()
                    if (header == "location") {
                        return line.substring(colon + 1).trim()
                    }
                }
            }
            return null
        }

        @Throws(IOException::class)
        fun buildDnsQuery(): ByteArray {
            val out = ByteArrayOutputStream(64)
            // Header: id 0, standard query, one question, no answer, authority or extra records.
            out.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // The query name as length-prefixed labels.
            for (label in "_googlecast._tcp.local".split('.')) {
                val bytes = label.toByteArray(StandardCharsets.US_ASCII)
                out.write(bytes.size)
                out.write(bytes)
            }
            out.write(0) // terminating zero byte for the empty root label
            // QTYPE PTR (12), QCLASS IN (1).
            out.write(byteArrayOf(0, 12, 0, 1))
            return out.toByteArray()
        }

        /** Finds a length-prefixed field starting with [label] and returns the text after it. */
        fun findNameInPacket(label: String, length: Int, buf: ByteArray): String? {
            val needle = label.toByteArray(StandardCharsets.US_ASCII)
            var i = 0
            while (i + needle.size < length) {
                val len = buf[i].toInt() and 0xFF
                val start = i + 1
                if (len > needle.size && len < 0x79 && start + len <= length) {
                    var matches = true
                    for (j in needle.indices) {
                        if (buf[start + j] != needle[j]) {
                            matches = false
                            break
                        }
                    }
                    if (matches) {
                        val value = String(
                            buf,
                            start + needle.size,
                            len - needle.size,
                            StandardCharsets.UTF_8,
                        )
                        return value.trim()
                    }
                }
                i++
            }
            return null
        }

        /**
         * Media counts as live if either the session or the status says so. The offset is added
         * only for non-live media with a positive offset, so a position of 30000 with an offset of
         * 600000 is stored as 630000. Storing happens before updateProgress, which reads
         * playbackState.
         */
        fun applyStatus(manager: CastDiscoveryManager, device: CastDevice, status: CastRemoteStatus) {
            val isLive = manager.currentSession?.isLive == true || status.isLive
            val normalized = if (manager.castOffsetMs > 0 && !isLive) {
                status.copy(
                    positionMs = status.positionMs + manager.castOffsetMs,
                    isLive = isLive,
                )
            } else {
                status.copy(isLive = isLive)
            }
            manager.playbackState = normalized
            manager.updateProgress(isStopping = false)
            StreamHelper.updateCastNotification(manager.appContext)
            manager.mainHandler.post(BackgroundTask(manager, device, normalized, 3, false))
        }

        /**
         * Progress is saved first, while the session is still set. Unlike disconnect, this leaves
         * castOffsetMs unchanged and drops the controllers without passing them to a
         * BackgroundTask, but it does release locks and stop the proxy.
         */
        fun resetSession(manager: CastDiscoveryManager) {
            manager.updateProgress(isStopping = true)
            val lastPosition = manager.playbackState.positionMs

            manager.currentDevice = null
            manager.currentSession = null
            manager.playbackState = CastRemoteStatus()
            manager.dlnaController = null
            manager.castController = null
            manager.releaseLocks()
            manager.proxy.stop()

            (manager.appContext.applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
                ?.cancel(8409)

            manager.mainHandler.post(PositionRunnable(manager, lastPosition, 1))
        }
    }
}
