/*
 * Packs a deferred job and up to three arguments into one Runnable: every constructor stores the
 * arguments in first, third and second, and run() casts them back to the types that the branch for
 * taskId expects. Callers must therefore put each object in exactly the slot that branch reads, or
 * run() fails with a ClassCastException. The branches cover four groups of work. For casting, they
 * probe an address for a Cast or DLNA receiver, load media through the proxy, forward status and
 * tear down. Others hand back a result through a latch, run the remote-control pairing dialogs and
 * HTTP accept loop, forward media3 and Guava callbacks, and adjust focus scrolling and layout
 * sizes. Ids without a branch, such as 5 and 17, make run() do nothing.
 */
package app.cast

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource
import androidx.recyclerview.widget.RecyclerView
import app.compat.StreamHelper
import app.home.channels.RemoteLiveTuneCoroutine
import app.remote.PairingController
import app.remote.PairingSession
import app.remote.RemoteControlHandler
import app.remote.RemoteServer
import app.settings.FocusAwareRecyclerView
import app.settings.FocusAwareScrollView
import app.ui.PxConverter
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager

/**
 * Runnable that runs one of several deferred tasks, chosen by [taskId].
 */
// The primary constructor takes the values in the order first, third, second.
class BackgroundTask(
    @JvmField val first: Any?,
    @JvmField val third: Any?,
    @JvmField val second: Any?,
    @JvmField val taskId: Int
) : Runnable {

    // The boolean only selects this argument order.
    constructor(third: Any?, first: Any?, second: Any?, taskId: Int, overload: Boolean) : this(first, third, second, taskId)

    /**
     * Builds task 4 (teardown) with the cast controller as first, the manager as third and the
     * DLNA controller as second, which are the slots that branch 4 reads.
     */
    constructor(castController: CastChannel?, dlnaController: DlnaController?, castManager: CastDiscoveryManager) : this(castController, castManager, dlnaController, 4)

    /**
     * Builds task 6: the result holder goes to first, the task to third and the latch to second,
     * so another thread can wait on the latch and then read the result.
     */
    constructor(result: AtomicReference<*>, task: () -> Any?, latch: CountDownLatch) : this(result, task as Lambda<*>, latch, 6)

    /**
     * Dispatches on taskId; each branch first casts the stored slots back to concrete types, and a
     * mismatch throws before any work is done.
     */
    override fun run() {
        when (taskId) {
            0 -> {
                // Runs when an explicit refresh ends: it clears the searching flag and shows the
                // scanning row only while no device has been found yet.
                val isExplicitRefreshSearching = first as Ref.BooleanRef
                val manager = third as CastDiscoveryManager
                val scanningRow = second as Ref.ObjectRef<LinearLayout?>
                isExplicitRefreshSearching.element = false
                if (manager.getDeviceList().isEmpty()) {
                    scanningRow.element?.visibility = View.VISIBLE
                } else {
                    scanningRow.element?.visibility = View.GONE
                }
            }
            // Probes one IP address. It first tries a TLS device-auth challenge on port 8009 and
            // then falls back to a unicast SSDP search. The callback always fires once with the
            // found device or null, plus true only for a verified Cast device.
            1 -> {
                val cleanIp = first as String
                val castManager = third as CastDiscoveryManager
                val callback = second as DispatchLambda
                // Any exception in the TLS exchange (refused connection, timeout, handshake or
                // parse failure) becomes false through getOrDefault, so the DLNA fallback still
                // runs.
                val isVerified = runCatching {
                    // The trust manager passed here is the only one, so the handshake accepts
                    // whatever CastTrustManager(0) accepts. The peer certificate is then checked
                    // separately by verifyDeviceAuth.
                    val trustManager = CastTrustManager(0)
                    val sslContext = javax.net.ssl.SSLContext.getInstance("TLS").apply {
                        init(null, arrayOf<TrustManager>(trustManager), java.security.SecureRandom())
                    }
                    val sslSocket = sslContext.socketFactory.createSocket() as SSLSocket

                    sslSocket.use { socket ->
                        socket.connect(java.net.InetSocketAddress(cleanIp, 8009), 2500)
                        socket.soTimeout = 2500
                        socket.startHandshake()

                        val peerCert = socket.session.peerCertificates.firstOrNull() as? X509Certificate
                            ?: return@runCatching false

                        // A fresh 16-byte random nonce per probe is sent in the payload and later
                        // passed to verifyDeviceAuth, tying the reply to this request.
                        val senderNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                        val authPayload = DeviceAuth.buildAuthPayload(senderNonce)

                        val messageBytes = ByteArrayOutputStream(128 + authPayload.size).also { out ->
                            out.write((1 shl 3) or 0); out.write(0)
                            DeviceAuth.writeLengthDelimited(out, 2, "sender-0".toByteArray())
                            DeviceAuth.writeLengthDelimited(out, 3, "receiver-0".toByteArray())
                            DeviceAuth.writeLengthDelimited(out, 4, "urn:x-cast:com.google.cast.tp.deviceauth".toByteArray())
                            out.write((5 shl 3) or 0); out.write(1)
                            DeviceAuth.writeLengthDelimited(out, 7, authPayload)
                        }.toByteArray()

                        DataOutputStream(socket.outputStream).apply {
                            // Frames the message with a 4-byte big-endian length prefix, as
                            // DataOutputStream.writeInt writes it. For example, a 300-byte message
                            // goes out as 00 00 01 2C followed by the 300 bytes.
                            writeInt(messageBytes.size); write(messageBytes); flush()
                        }

                        val reader = DataInputStream(socket.inputStream)
                        val responseLen = reader.readInt()
                        // Rejects non-positive or oversized lengths (above 524,288 bytes) before
                        // allocating, so a bad prefix cannot trigger a huge ByteArray.
                        if (responseLen <= 0 || responseLen > 512 * 1024) return@runCatching false

                        val response = ByteArray(responseLen).also { reader.readFully(it) }
                        val fields = DeviceAuth.parseFields(response).fields
                        // Reads the reply with the same field numbers as the request: field 4 must
                        // echo the deviceauth namespace, and field 7 carries the receiver's auth
                        // bytes.
                        val namespace = fields[4]?.firstOrNull()?.let { String(it as ByteArray) }
                        val receiverAuth = fields[7]?.firstOrNull() as? ByteArray

                        if (namespace != "urn:x-cast:com.google.cast.tp.deviceauth" || receiverAuth == null)
                            return@runCatching false

                        DeviceAuth.verifyDeviceAuth(receiverAuth, senderNonce, peerCert)
                    }
                }.getOrDefault(false)

                if (isVerified) {
                    // Falls back to the label "Cast TV (<ip>)" when fetchEurekaName returns null.
                    // The id "cast:<ip>:8009" is the same for repeated probes of one address.
                    val finalName = castManager.fetchEurekaName(cleanIp) ?: "Cast TV ($cleanIp)"
                    val castDevice = CastDevice(
                        id = "cast:$cleanIp:8009",
                        name = finalName,
                        modelName = "Cast Device",
                        port = 8009,
                        host = cleanIp,
                        protocol = CastProtocol.GOOGLE_CAST
                    )
                    castManager.addDevice(castDevice)
                    // The callback is posted through castManager.mainHandler instead of being
                    // called on this worker thread; a verified Cast device returns here and skips
                    // the DLNA search.
                    castManager.mainHandler.post { callback.onDiscoveryComplete(castDevice, true) }
                    return
                }

                var dlnaDevice: CastDevice? = null
                try {
                    // A unicast SSDP M-SEARCH sent straight to the target's port 1900 asks only
                    // for AVTransport services; MX: 1 asks the device to answer within one second.
                    val ssdpRequest = "M-SEARCH * HTTP/1.1\r\nHOST: $cleanIp:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: urn:schemas-upnp-org:service:AVTransport:1\r\n\r\n".toByteArray(java.nio.charset.StandardCharsets.US_ASCII)
                    DatagramSocket().use { socket ->
                        socket.soTimeout = 1500
                        socket.send(DatagramPacket(ssdpRequest, ssdpRequest.size, java.net.InetAddress.getByName(cleanIp), 1900))
                        // Only the first datagram is read, and any bytes beyond 4096 are dropped,
                        // so a longer reply has its tail cut before header parsing.
                        val ssdpResponse = ByteArray(4096)
                        val recievePacket = DatagramPacket(ssdpResponse, ssdpResponse.size)
                        socket.receive(recievePacket)
                        val locationUrl = CastDiscoveryManager.parseLocationHeader(String(ssdpResponse, 0, recievePacket.length, java.nio.charset.StandardCharsets.UTF_8))
                        dlnaDevice = locationUrl?.let { castManager.fetchDlnaDevice(it) }
                    }
                } catch (ignored: Throwable) { /* no DLNA device found at this address */ }

                if (dlnaDevice != null) {
                    // The !! is needed because dlnaDevice is a local var assigned inside a lambda,
                    // which Kotlin will not smart-cast.
                    castManager.addDevice(dlnaDevice!!)
                    castManager.mainHandler.post { callback.onDiscoveryComplete(dlnaDevice!!, false) }
                } else {
                    castManager.mainHandler.post { callback.onDiscoveryComplete(null, false) }
                }
            }
            // Loads media on the chosen device through the local proxy, then refreshes the cast
            // notification whether or not a controller was present.
            2 -> {
                val request = first as CastMediaRequest
                val castManager = third as CastDiscoveryManager
                val device = second as CastDevice
                // The DLNA flag, start position, audio channel count and device host all go to the
                // proxy, which decides the URL, the content type and whether an HLS transcode
                // bridge is used.
                val proxyUrl = castManager.proxy.prepareProxyUrl(
                    request.streamUrl,
                    request.userAgent,
                    request.requestHeaders ?: emptyMap(),
                    request.isLive,
                    device.protocol == CastProtocol.DLNA,
                    request.startPositionMs,
                    request.audioChannels,
                    device.host
                )
                // With the transcode bridge, the stream itself starts at the requested position,
                // so the offset is remembered here and the start position is reset on the request
                // below. For example, a start of 90000 ms gives castOffsetMs = 90000 and a request
                // that starts from 0. Without the bridge the offset stays 0.
                castManager.castOffsetMs = if (proxyUrl.isTranscodeHlsBridge) request.startPositionMs else 0L

                when (device.protocol) {
                    CastProtocol.GOOGLE_CAST -> {
                        val castController = castManager.castController
                        if (castController != null) {
                            castController.loadMedia(
                                targetDestination = castController.transportId,
                                proxiedUrl = proxyUrl.castUrl,
                                contentType = proxyUrl.contentType ?: "video/mp4",
                                request = if (proxyUrl.isTranscodeHlsBridge) CastMediaRequest.resetStartPosition(request) else request
                            )
                        }
                    }
                    CastProtocol.DLNA -> {
                        castManager.dlnaController?.startPlayback(proxyUrl.castUrl, proxyUrl.contentType, request)
                    }
                    else -> {}
                }
                StreamHelper.updateCastNotification(castManager.appContext)
            }
            // Fans a status update out to every registered listener; a null device drops the
            // update.
            3 -> {
                val device = first as CastDevice?
                val castManager = third as CastDiscoveryManager
                val status = (second) as CastRemoteStatus
                if (device != null) {
                    for (l in castManager.listeners) {
                        l.onStatus(device, status)
                    }
                }
            }
            // Shuts casting down in order: both controllers are stopped first, then the proxy
            // whose URLs they were given in task 2 is stopped, and the locks are released last.
            4 -> {
                val castManager = third as CastDiscoveryManager
                val castController = first as CastChannel?
                castController?.disconnect(true)
                val dlnaController = (second) as DlnaController?
                dlnaController?.stop(true)
                castManager.proxy.stop()
                castManager.releaseLocks()
            }
            // Stores the task's result for a thread waiting on the latch. The countDown in finally
            // releases the waiter even if the task throws; the exception then leaves run() and the
            // reference keeps its previous value.
            6 -> {
                val cachedResult = (first as java.util.concurrent.atomic.AtomicReference<Any?>)
                val task = third as Lambda<*>
                val latch = (second as java.util.concurrent.CountDownLatch)
                try {
                    cachedResult.set((task as () -> Any?).invoke())
                } finally {
                    latch.countDown()
                }
            }
            7 -> {
                val handler = first as RemoteControlHandler
                val pairingSession = third as PairingSession
                val key = second as String
                // Shows the pairing dialog only if the stored activity still exists, is not
                // finishing or destroyed, and no login or PIN screen is up. Otherwise the key is
                // not shown and nothing else happens.
                val activity = PairingController.activityRef?.get() as Activity?
                if (activity != null &&
                    !activity.isFinishing &&
                    !activity.isDestroyed &&
                    !handler.isLoginOrPinScreenShowing()) {
                    PairingController.showPairingDialog(activity, pairingSession, true, key) {}
                }
            }
            // Shows the pairing dialog in its other mode, with an empty key. Its callback invokes
            // retryAction when one was given and does nothing when it is null.
            8 -> {
                val pairingSession = third as PairingSession
                val retryAction = second as (() -> Any?)?
                PairingController.showPairingDialog(first as Activity, pairingSession, false, "") { retryAction?.invoke() }
            }
            // Accept loop for the remote server: each connection is handed to the executor for
            // handleHttp, and the loop ends once running is false or the server socket is closed.
            9 -> {
                val remoteServer = first as RemoteServer
                val executor = second as java.util.concurrent.ExecutorService
                val serverSocket = third as java.net.ServerSocket
                while (remoteServer.running.get() && !serverSocket.isClosed) {
                    try {
                        val socket = serverSocket.accept()
                        // running is checked again after accept returns, because accept may
                        // unblock after a stop; the late connection is closed instead of being
                        // served.
                        if (!remoteServer.running.get()) {
                            try { socket.close() } catch (ignored: Throwable) {}
                            break
                        }
                        try {
                            executor.execute {
                                remoteServer.handleHttp(socket)
                            }
                        } catch (ex: Throwable) {
                            // If the executor rejects the job (for example after shutdown), the
                            // socket would otherwise never be closed, so it is closed here.
                            try { socket.close() } catch (ignored: Throwable) {}
                        }
                    } catch (ignored: java.net.SocketException) {
                        break
                    } catch (ignored: Exception) {
                        // Other failures skip one connection and keep accepting, unless the server
                        // was stopped meanwhile.
                        if (!remoteServer.running.get()) break
                    }
                }
            }
            10 -> {
                val focusedView = first as android.view.View
                val touchListener = second as TopAlignLinearLayoutManager
                val list = (third) as RecyclerView
                // Acts only if the view still has focus and the list is not scrolling, so it does
                // not fight an ongoing scroll. It passes an empty Rect and false for both the
                // immediate and focused-child-visible flags.
                if (focusedView.hasFocus() && list.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    touchListener.requestChildRectangleOnScreen(list, focusedView, android.graphics.Rect(), false, false)
                }
            }
            // Decides whether the synopsis toggle is needed. Nothing happens until the TextView
            // has a layout, since getLayout() is null before the first layout pass.
            11 -> {
                val synopsisView = third as android.widget.TextView
                val isExpanded = first as Ref.BooleanRef
                val btnToggle = second as Ref.ObjectRef<android.widget.TextView>
                val layout = synopsisView.getLayout()
                if (layout != null) {
                    val linesCount = layout.lineCount
                    val isEllipsized = linesCount > 0 && layout.getEllipsisCount(linesCount - 1) > 0

                    // Hidden only when collapsed text fits without ellipsis in three lines or
                    // fewer. For example, two collapsed lines hide the button, while an ellipsis
                    // on the last line, or any expanded state, shows it with the matching label.
                    if (!isExpanded.element && !isEllipsized && linesCount <= 3) {
                        btnToggle.element.visibility = android.view.View.GONE
                    } else {
                        btnToggle.element.visibility = android.view.View.VISIBLE
                        btnToggle.element.text = if (isExpanded.element) "Show Less ▴" else "Show More ▾"
                    }
                }
            }
            12 -> {
                val cat = third as Category
                val channel = second as Channel
                (first as TvHomeActivity).selectCategory(cat, channel)
            }
            // Attaches a plain Runnable listener to the future; it runs on the given executor once
            // the future completes.
            13 -> {
                val future = first as com.google.common.util.concurrent.ListenableFuture<*>
                val runnable = third as Runnable
                future.addListener(runnable, second as java.util.concurrent.Executor)
            }
            // Unlike task 13, this registers a FutureCallback, which Guava calls with either the
            // result or the failure, on the executor in first.
            14 -> {
                val future = third as com.google.common.util.concurrent.ListenableFuture<Any?>
                @Suppress("UNCHECKED_CAST")
                val execCallback = second as com.google.common.util.concurrent.FutureCallback<Any?>
                com.google.common.util.concurrent.Futures.addCallback(future, execCallback, first as java.util.concurrent.Executor)
            }
            15 -> {
                val eventDispatcher = first as AudioRendererEventListener.EventDispatcher
                val format = third as Format
                val decoderReuseEvaluation = second as DecoderReuseEvaluation
                eventDispatcher.inputFormatChanged(format, decoderReuseEvaluation)
            }
            // Forwards a DRM error to one listener with the window index and media period id
            // stored in the dispatcher.
            16 -> {
                val eventDispatcher = first as DrmSessionEventListener.EventDispatcher
                val drmSessionEventListener = third as DrmSessionEventListener
                val exception = second as Exception

                drmSessionEventListener.onDrmSessionManagerError(eventDispatcher.windowIndex, eventDispatcher.mediaPeriodId, exception)
            }
            // Centres a focused child in the list. targetY is the distance from the child's centre
            // to the list's vertical centre, used as a relative scroll. For example, height 1000
            // and child rect 700..800 give targetY = 750 - 500 = 250. Offsets no larger than
            // pxConverter(4) are ignored to avoid tiny jitter scrolls.
            18 -> {
                val recyclerView = first as FocusAwareRecyclerView
                val child = third as android.view.View
                val pxConverter = second as PxConverter
                if (recyclerView.centerOnFocus && child.hasFocus() && recyclerView.height != 0) {
                    val rect = android.graphics.Rect(0, 0, child.width, child.height)
                    recyclerView.offsetDescendantRectToMyCoords(child, rect)
                    val targetY = rect.centerY() - recyclerView.height / 2
                    val thresholdPx = (pxConverter(4) as Number).toInt()
                    if (kotlin.math.abs(targetY) > thresholdPx) recyclerView.smoothScrollBy(0, targetY)
                }
            }
            // Centres the focused view inside the padded viewport. For example, height 1000 with
            // 50/50 padding gives visibleHeight 900; a content child 3000 tall gives maxScroll
            // 2100; a focused centre at 1500 gives targetY 1500 - 50 - 450 = 1000. smoothScrollTo
            // takes an absolute position, hence the clamp to 0..maxScroll.
            19 -> {
                val scrollView = first as FocusAwareScrollView
                val focused = third as android.view.View
                val child = second as android.view.View
                if (scrollView.isAttachedToWindow && focused.hasFocus() && scrollView.height != 0) {
                    val rect = android.graphics.Rect(0, 0, focused.width, focused.height)
                    scrollView.offsetDescendantRectToMyCoords(focused, rect)
                    val visibleHeight = scrollView.height - scrollView.paddingTop - scrollView.paddingBottom
                    // When the content is shorter than the viewport, the difference is negative,
                    // and coerceAtLeast(0) turns the clamp range into 0..0.
                    val maxScroll = (child.height - visibleHeight).coerceAtLeast(0)
                    val targetY = rect.centerY() - scrollView.paddingTop - visibleHeight / 2
                    scrollView.smoothScrollTo(0, targetY.coerceIn(0, maxScroll))
                }
            }
            // Same centring computation as task 19, including the 0..maxScroll clamp.
            20 -> {
                val scrollView = first as FocusAwareScrollView
                val focused = third as android.view.View
                val child = second as android.view.View
                if (scrollView.isAttachedToWindow && focused.hasFocus() && scrollView.height != 0) {
                    val rect = android.graphics.Rect(0, 0, focused.width, focused.height)
                    scrollView.offsetDescendantRectToMyCoords(focused, rect)
                    val visibleHeight = scrollView.height - scrollView.paddingTop - scrollView.paddingBottom
                    val maxScroll = (child.height - visibleHeight).coerceAtLeast(0)
                    val targetY = rect.centerY() - scrollView.paddingTop - visibleHeight / 2
                    scrollView.smoothScrollTo(0, targetY.coerceIn(0, maxScroll))
                }
            }
            // Shows download progress only while the activity is alive, so a late update does not
            // touch views of a finishing or destroyed activity.
            21 -> {
                val activity = first as SettingsHubActivity
                val statusView = (third) as android.widget.TextView
                val mbDone = second as String
                if (!activity.isFinishing && !activity.isDestroyed) {
                    statusView.text = "Downloading APK: $mbDone MB downloaded..."
                }
            }
            // Sizes the detail panels once the content view has a height; a height of 0 means no
            // layout yet, and nothing changes.
            22 -> {
                val self = (first as SeriesDetailActivity)
                val screenHeight = self.findViewById<android.view.View>(android.R.id.content).height
                if (screenHeight > 0) {
                    val densityDp = 230
                    // Each dp value is converted and truncated on its own. For example, at density
                    // 2.0 this gives 460 + 56 = 516 px of slideDistance, so a 1080 px screen gets
                    // an extended view 1596 px tall.
                    val infoHeight = (densityDp * self.getResources().getDisplayMetrics().density).toInt()
                    val panelShiftDp = 28
                    val panelShift = (panelShiftDp * self.getResources().getDisplayMetrics().density).toInt()
                    self.slideDistance = infoHeight + panelShift
                    val fullHeightView = (third as android.view.View)
                    val layoutParams = fullHeightView.getLayoutParams()
                    layoutParams.height = screenHeight
                    fullHeightView.setLayoutParams(layoutParams)
                    val extendedView = (second as android.view.View)
                    val layoutParams2 = extendedView.getLayoutParams()
                    layoutParams2.height = screenHeight + self.slideDistance
                    extendedView.setLayoutParams(layoutParams2)
                    // The full-height view gets exactly the screen height, while the extended view
                    // is taller by slideDistance, the amount it can slide.
                    extendedView.requestLayout()
                }
            }
        }
    }

}
