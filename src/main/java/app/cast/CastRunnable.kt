/*
 * Runs one of five unrelated jobs chosen by kind, each reading its inputs from the four untyped
 * fields. Kind 0 tears down any earlier DLNA or Cast controller and takes partial wake and Wi-Fi
 * locks. It then records the device and request on the manager, asks the proxy for a castable URL,
 * and connects over the matching protocol on the calling thread. Finally it posts a
 * SessionEndRunnable with the outcome to the main handler. The other kinds reapply speed and track
 * settings to a player, release an audio track and tell its listener, cancel and reschedule one
 * work item, or show a toast about a diagnostic upload.
 */
package app.cast

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioTrack
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.widget.Toast
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.work.Configuration
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkGenerationalId
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import app.dispatch2.DispatchRunnable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Each kind casts the four untyped fields to different types: 0 starts a cast session, 1 reapplies
 * player settings, 2 releases an audio track, 3 reschedules work, and any other value reports a
 * diagnostic upload result. A field of the wrong type for its kind throws ClassCastException when
 * run.
 */
class CastRunnable(val first: Any?, val second: Any?, val third: Any?, val fourth: Any?, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
        val manager = first as CastDiscoveryManager
        val device = second as CastDevice
        val media = third as CastMediaRequest
        val onDone = fourth as ChannelActionLambda
        // Stays false unless a protocol branch completes its whole handshake, and it decides which
        // path SessionEndRunnable takes.
        var connected = false
        // The old controllers are disconnected and cleared before any new state is written, so the
        // new session does not share the manager with an older controller.
        manager.castController?.disconnect(true)
        manager.castController = null
        manager.dlnaController?.stop(true)
        manager.dlnaController = null
        val appContext = manager.appContext
        // Lock setup errors are swallowed, so casting goes on without power or Wi-Fi locks when a
        // service is missing or refuses.
        runCatching {
            if (manager.wakeLock == null) {
                val pm = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // Not reference counted, so a single release frees the lock however many times it
                // was acquired; the isHeld checks avoid stacking acquires.
                manager.wakeLock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lumora:CastSessionWakeLock")?.apply { setReferenceCounted(false) }
            }
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, four hours, so the wake lock
            // lapses on its own if it is never released.
            if (manager.wakeLock?.isHeld == false) manager.wakeLock?.acquire(4 * 60 * 60 * 1000L)

            if (manager.wifiLock == null) {
                val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // Low-latency mode exists from Android Q (API 29); older versions fall back to the
                // deprecated high-performance mode.
                val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
                manager.wifiLock = wifiManager?.createWifiLock(mode, "Lumora:CastSessionWifiLock")?.apply { setReferenceCounted(false) }
            }
            // Unlike the wake lock, the Wi-Fi lock is acquired with no timeout.
            if (manager.wifiLock?.isHeld == false) manager.wifiLock?.acquire()
        }
        // Set before connecting so that CloseCallback, which compares ids against currentDevice,
        // already matches this device if the link drops during the handshake.
        manager.currentDevice = device
        manager.currentSession = media
        manager.cacheDevice(device)
        // The plan supplies the URL and content type actually sent to the receiver, and DLNA
        // devices ask the proxy for MPEG-TS.
        val proxyPlan = manager.proxy.prepareProxyUrl(
            streamUrl = media.streamUrl,
            userAgent = media.userAgent,
            headers = media.requestHeaders ?: emptyMap(),
            isLive = media.isLive,
            preferMpegTs = device.protocol == CastProtocol.DLNA,
            startPositionMs = media.startPositionMs,
            audioChannelCount = media.audioChannels,
            localHostHint = device.host
        )
        // With a transcoded HLS bridge the start position is kept as the offset and the Cast
        // request goes through resetStartPosition. For example, a start of 90,000 ms records
        // castOffsetMs 90,000. Without the bridge the offset is 0.
        manager.castOffsetMs = if (proxyPlan.isTranscodeHlsBridge) media.startPositionMs else 0L
        when (device.protocol) {
            CastProtocol.DLNA -> {
                val controller = DlnaController(
                    device = device,
                    httpClient = manager.httpClient,
                    statusListener = StatusListener(manager, device, 1),
                    closeCallback = CloseCallback(manager, device, 1)
                )
                manager.dlnaController = controller
                // DLNA has no auth step: the boolean from startPlayback is the whole outcome, and
                // it receives the original media with its start position.
                connected = controller.startPlayback(proxyPlan.castUrl, proxyPlan.contentType, media)
            }
            CastProtocol.GOOGLE_CAST -> {
                val channel = CastChannel(
                    device = device,
                    statusListener = StatusListener(manager, device, 0),
                    closeListener = CloseCallback(manager, device, 0)
                )
                manager.castController = channel
                val proxiedUrl = proxyPlan.castUrl
                val contentType = proxyPlan.contentType
                val castMedia = if (proxyPlan.isTranscodeHlsBridge) CastMediaRequest.resetStartPosition(media) else media
                // Declared outside the try so that the catch can close a socket that was created
                // but failed later in the handshake.
                var pendingSocket: SSLSocket? = null
                connected = try {
                    val sslContext = SSLContext.getInstance("TLS")
                    // Cast receivers present self-signed certificates; the receiver is verified afterwards by the auth challenge
                    sslContext.init(null, arrayOf<TrustManager>(CastTrustManager(1)), SecureRandom())
                    // Created unconnected so that connect can apply the 6,000 ms timeout below.
                    val socket = sslContext.socketFactory.createSocket() as SSLSocket
                    pendingSocket = socket
                    socket.connect(InetSocketAddress(device.host, device.port), 6000)
                    // A read timeout of 0 means blocking reads never time out, which suits the
                    // reader thread that waits on this socket for receiver messages.
                    socket.soTimeout = 0
                    socket.keepAlive = true
                    socket.tcpNoDelay = true
                    socket.startHandshake()
                    // Only the leaf certificate is kept. A missing or non-X.509 certificate ends
                    // the attempt with false.
                    val certificate = socket.session.peerCertificates.firstOrNull() as? X509Certificate
                    if (certificate == null) {
                        socket.close()
                        false
                    } else {
                        channel.socket = socket
                        channel.outputStream = DataOutputStream(socket.getOutputStream())
                        channel.connected.set(true)
                        // A new 16-byte random nonce for each connection is stored on the channel
                        // and sent inside the auth payload.
                        val nonce = ByteArray(16)
                        SecureRandom().nextBytes(nonce)
                        channel.remoteNonce = nonce
                        channel.peerCertificate = certificate
                        // Reset to null so the wait below can tell "no answer yet" apart from a
                        // true or false result.
                        channel.authorized = null
                        val input = DataInputStream(socket.getInputStream())
                        val reader = Thread(ChannelTask(channel, 3, input), "CastV2Reader-" + device.host)
                        // Marked as a daemon so that this reader does not keep the process alive
                        // on its own.
                        reader.isDaemon = true
                        reader.start()
                        channel.sendAuthMessage(DeviceAuth.buildAuthPayload(nonce))
                        // The reader thread sets the auth result and notifies the lock
                        synchronized(channel.authLock) {
                            if (channel.authorized == null) {
                                // Waits at most 5,000 ms. Checking for null inside the lock covers
                                // a reply that arrived before the wait. A timeout or interrupt
                                // leaves authorized null, which counts as failure below.
                                runCatching { (channel.authLock as java.lang.Object).wait(5000L) }
                            }
                        }
                        if (channel.authorized == true) {
                            // Seeds a local status at the requested start and title, so listeners
                            // see the session before the receiver reports.
                            channel.mediaStatus = CastRemoteStatus(positionMs = castMedia.startPositionMs, title = castMedia.title)
                            channel.statusListener.invoke(channel.mediaStatus)
                            // Opens the virtual connection to receiver-0 before any receiver
                            // command is sent.
                            channel.send(
                                "receiver-0", "urn:x-cast:com.google.cast.tp.connection",
                                "{\"type\":\"CONNECT\",\"origin\":{},\"userAgent\":\"LumoraCast/1.0\"}"
                            )
                            val heartbeat = Executors.newSingleThreadScheduledExecutor(CastThreadFactory(1))
                            channel.executor = heartbeat
                            // After a 3 s delay, DispatchRunnable kind 3 runs every 3 s on one
                            // dedicated thread, and that executor is stored on the channel.
                            heartbeat.scheduleAtFixedRate(DispatchRunnable(3, channel), 3L, 3L, TimeUnit.SECONDS)
                            channel.send(
                                "receiver-0", "urn:x-cast:com.google.cast.receiver",
                                "{\"type\":\"LAUNCH\",\"appId\":\"CC1AD845\",\"requestId\":" + channel.requestIds.getAndIncrement() + "}"
                            )
                            // The reader thread sets the transport id once the receiver app is running
                            synchronized(channel.sessionLock) {
                                if (channel.transportId == null) {
                                    // Waits up to 8,000 ms. If transportId is still null
                                    // afterwards, the channel is dropped and the attempt fails.
                                    runCatching { (channel.sessionLock as java.lang.Object).wait(8000L) }
                                }
                            }
                            val transportId = channel.transportId
                            if (transportId == null) {
                                channel.disconnect(false)
                                false
                            } else {
                                // The app's transport id addresses both this second CONNECT and
                                // loadMedia; the content type defaults to video/mp4 when the proxy
                                // gave none.
                                channel.send(transportId, "urn:x-cast:com.google.cast.tp.connection", "{\"type\":\"CONNECT\",\"origin\":{}}")
                                channel.loadMedia(transportId, proxiedUrl, contentType ?: "video/mp4", castMedia)
                                true
                            }
                        } else {
                            channel.disconnect(false)
                            false
                        }
                    }
                } catch (e: Throwable) {
                    channel.disconnect(false)
                    runCatching { pendingSocket?.close() }
                    false
                }
            }
        }
        // The result is handled on the main thread, where SessionEndRunnable either notifies
        // listeners or clears the session state, then calls onDone.
        manager.mainHandler.post(
            SessionEndRunnable(
                connected = connected,
                manager = manager,
                onDone = onDone,
                session = device,
                media = media
            )
        )
            }
            1 -> {
        val activity = first as AddonPlayerActivity
        val player = third as Player
        val parameters = fourth as TrackSelectionParameters
        // Skips an activity that is closing, and also a player that is no longer the expected
        // instance, so stale settings are never applied.
        if (activity.isFinishing || activity.isDestroyed) return
        val targetPlayer = second as ExoPlayer?
        if ((targetPlayer ?: activity.player) !== player) return
        // Speed is read from the activity when this runs, not when the runnable was built.
        player.playbackParameters = PlaybackParameters(activity.playbackSpeed)
        player.trackSelectionParameters = parameters
            }
            2 -> {
        val handler = third as Handler
        val audioTrack = first as AudioTrack
        // The track is released here, then the listener hears of it on its own handler.
        try {
            audioTrack.flush()
            audioTrack.release()
        } finally {
            val listener = second as AudioSink.Listener?
            if (listener != null && handler.looper.thread.isAlive) {
                handler.post { listener.onAudioTrackReleased(fourth as AudioSink.AudioTrackConfig) }
            }
        }
            }
            3 -> {
        @Suppress("UNCHECKED_CAST")
        val schedulers = first as List<Scheduler>
        for (scheduler in schedulers) {
            // Each scheduler cancels by workSpecId alone, without the generation. The same
            // scheduler list then gets pending work through Schedulers.schedule.
            scheduler.cancel((second as WorkGenerationalId).workSpecId)
        }
        Schedulers.schedule(third as Configuration, fourth as WorkDatabase, schedulers)
            }
            else -> {
        val activity = first as Activity
        val sizeBytes = third as String
        @Suppress("UNCHECKED_CAST")
        val errorCodeRef = fourth as Ref.ObjectRef<Int?>
        // Returns before touching any UI if the activity is closing.
        if (activity.isFinishing || activity.isDestroyed) return
        val text = second as JSONObject?
        if (text != null) {
            val reportId = text.optString("reportId")
            val emailSent = text.optBoolean("emailSent")
            val message = if (emailSent) {
                "Diagnostic report emailed to support@lumora.example. Report ID: $reportId"
            } else {
                "Diagnostic report saved to Lumora. Email delivery failed. Report ID: $reportId"
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        } else {
            // A clipboard error is swallowed so the toast below still shows.
            runCatching {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                // takeLast keeps only the last 300,000 characters of sizeBytes; for example,
                // 450,000 characters become characters 150,000 onward.
                clipboard?.setPrimaryClip(ClipData.newPlainText("Lumora Diagnostic Logs", sizeBytes.takeLast(300000)))
            }
            val errorCode = errorCodeRef.element
            // 429 and 413 get their own messages. 503 falls through to else and shows "HTTP 503".
            // Null, 404 or any code outside 500..599 is reported as the server being unreachable.
            val message = when (errorCode) {
                429 -> "Too many log uploads recently. Copied to clipboard — try again later or email to support@lumora.example."
                413 -> "Diagnostic report was too large to upload. Copied to clipboard — email to support@lumora.example."
                null, !in 500..599 -> "Could not reach server. Diagnostic logs copied to clipboard — email to support@lumora.example."
                else -> "Support server error (HTTP $errorCode). Diagnostic logs copied to clipboard — email to support@lumora.example."
            }
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
            }
        }
    }
}
