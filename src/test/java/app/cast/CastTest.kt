/*
 * End-to-end casting tests under Robolectric, run against local HTTP servers that act as a
 * renderer and as stream origins. One test drives the whole path: it adds a renderer by address,
 * casts through a device-row click and the proxied stream URL, and uses the notification controls.
 * Another taps through the phone home screen to the picker. The rest exercise the local proxy
 * directly: PMT and slice checks on live video, the live HLS bridge, playlist rewriting for TS and
 * fragmented MP4 segments, and ending a live download when something else is cast. Tests that
 * start an origin stop it and the proxy in finally.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.cast.CastNotificationActionReceiver
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Job: cast. The home screen's button opens the cast picker; a renderer is found by the address typed in the cast dialog, a channel is cast to it
 * from the device row, and the cast notification's actions control it; the local proxy serves a
 * live MPEG-TS stream to receivers as HLS, and a proxied playlist's segments through itself.
 */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls check until it holds and fails after 15 seconds; each round idles the paused
     * Robolectric main looper so posted tasks run, then sleeps 20 ms so background threads such as
     * the servers can progress.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000L
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun castsAChannelAndIsControlledFromTheNotification() {
        // use closes the renderer even when an assertion fails.
        TestRenderer().use { renderer ->
            val manager = CastDiscoveryManager.getInstance(app)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // "Device IP" in the cast dialog: no Google Cast receiver answers there, a renderer does.
            val status = TextView(activity)
            // run is called on the test thread; the wait below covers any work that completes
            // later.
            BackgroundTask("127.0.0.1", manager, DispatchLambda(status, activity, "127.0.0.1", 0), 1).run()
            waitFor("the renderer in the device list") { manager.getDeviceList().any { it.name == "Bedroom TV" } }
            // The probe posts its answer to the dialog on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            // The status line shows the device was added under DLNA.
            assertEquals("Added Bedroom TV (DLNA)", status.text.toString())
            val device = manager.getDeviceList().first { it.name == "Bedroom TV" }

            // Tap the device row with a live channel playing.
            val media = CastMediaRequest(
                streamUrl = "http://127.0.0.1:9/live/viewer/secret/42.ts", title = "News 24", imageUrl = null,
                isLive = true, userAgent = null,
            )
            val row = LinearLayout(activity)
            val started = mutableListOf<CastDevice>()
            // The started callback records the device once a session begins; the row passed last
            // is also the view that is clicked.
            CastClickListener(false, false, { media }, activity, {}, manager, { started.add(it) }, device, Dialog(activity), TextView(activity), row)
                .onClick(row)
            waitFor("Play on the renderer") { "Play" in renderer.names() }
            // The renderer is handed the proxy's URL rather than the channel URL, as the /proxy?s=
            // marker shows.
            val uri = renderer.actions.first { it.first == "SetAVTransportURI" }.second
            assertTrue(uri, uri.contains("/proxy?s="))
            waitFor("the session to start") { started.isNotEmpty() }
            assertTrue(manager.hasActiveSession)
            val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The cast notification has to be posted once the session is active.
            assertNotNull(shadowOf(notifications).getNotification(8409))

            // The notification's actions.
            val receiver = CastNotificationActionReceiver()
            // The receiver is invoked directly, with an intent that carries only the action.
            receiver.onReceive(app, Intent("tv.mitalin.iptv.cast.ACTION_TOGGLE_PLAY_PAUSE"))
            waitFor("Pause") { "Pause" in renderer.names() }
            receiver.onReceive(app, Intent("tv.mitalin.iptv.cast.ACTION_STOP_CAST"))
            // A Stop can come before Play when playback starts, so only a Stop recorded after the
            // first Play counts: in Stop, SetAVTransportURI, Play, Pause, Stop the last Stop is at
            // 4 and Play at 2.
            waitFor("Stop after the session") { renderer.names().lastIndexOf("Stop") > renderer.names().indexOf("Play") }
            // The stop action ends the manager's session as well as playback on the renderer.
            assertTrue(!manager.hasActiveSession)
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun homeScreenOpensThePicker() {
        // State from earlier tests is reset and the database is emptied off the main thread before
        // a panel with test channels is added as a playlist.
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        val panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        LiveTestSupport.addPlaylist(app, panel)
        // A phone: the home screen's live list with its bar; a group, then a channel is tapped.
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // Text may appear only after asynchronous loading, so each tap waits for a shown view with
        // that text, then climbs to the nearest clickable ancestor, since the matching view may be
        // a label inside a clickable row.
        fun tap(text: String) {
            val views = ArrayList<View>()
            waitFor(text) { home.window.decorView.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT); views.any { it.isShown } }
            var view = views.first { it.isShown }
            while (!view.isClickable) view = view.parent as View
            view.performClick()
        }
        tap("News")
        tap("Channel One")
        tap("Play on TV")
        val found = ArrayList<View>()
        // The latest dialog is the one the tap opened; its text identifies it as the cast picker.
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "Cast to", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.isNotEmpty())
        // The picker casts the previewed channel.
        assertEquals("Channel One", home.channelListController?.previewChannel?.name)
        panel.close()
    }

    @Test
    fun anH264PSliceIsNoSegmentStart() {
        // The session is built with a proxy, but only its parsing helpers are called here.
        val live = LiveSession(LocalCastProxyServer(app), "t", "", "", emptyMap())
        // A PMT (PID 0x1000) naming H.264 (type 0x1B) video on PID 0x100.
        val pmt = ByteArray(188).also { p ->
            intArrayOf(0x47, 0x50, 0x00, 0x10, 0, 0x02, 0xB0, 18, 0, 1, 0xC1, 0, 0, 0xE1, 0, 0xF0, 0, 0x1B, 0xE1, 0, 0xF0, 0)
                .forEachIndexed { i, b -> p[i] = b.toByte() }
        }
        live.videoPid = live.parsePmtVideoPid(pmt)
        // A video PES that opens with a non-IDR slice (NAL header 0x41).
        val slice = ByteArray(188).also { p ->
            intArrayOf(0x47, 0x41, 0x00, 0x10, 0, 0, 1, 0xE0, 0, 0, 0x80, 0, 0, 0, 0, 1, 0x41)
                .forEachIndexed { i, b -> p[i] = b.toByte() }
        }
        // The PID read from the PMT matches the PID the slice is checked on.
        assertEquals(0x100, live.videoPid)
        // A PES that opens with a non-IDR slice is not a point where a segment may begin, so the
        // check returns false for it.
        assertFalse(live.isRandomAccessPoint(slice, 0x100, true))
    }

    @Test
    fun liveStreamIsServedAsHls() {
        // An endless MPEG-TS origin (null packets), as a live channel is.
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler never returns on its own: it writes a 100-packet chunk every 20 ms until the
        // client disconnects, and runCatching swallows the write error that follows.
        origin.createContext("/live.ts") { exchange ->
            exchange.responseHeaders.set("Content-Type", "video/mp2t")
            exchange.sendResponseHeaders(200, 0)
            val packet = ByteArray(188).also { it[0] = 0x47; it[1] = 0x1F; it[2] = 0xFF.toByte(); it[3] = 0x10 }
            val chunk = ByteArray(188 * 100).also { for (i in 0 until 100) packet.copyInto(it, i * 188) }
            runCatching { exchange.responseBody.use { out -> while (true) { out.write(chunk); out.flush(); Thread.sleep(20) } } }
        }
        // A VOD playlist of one segment.
        origin.createContext("/vod/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".m3u8")) "#EXTM3U\n#EXTINF:4,\nseg1.ts\n#EXT-X-ENDLIST\n".toByteArray()
                else ByteArray(188).also { it[0] = 0x47 }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool gives each exchange its own thread; without an executor, the endless live
        // response would hold the server's single dispatcher thread and the VOD requests would
        // never be answered.
        origin.executor = java.util.concurrent.Executors.newCachedThreadPool()
        origin.start()
        val proxy = LocalCastProxyServer(app)
        try {
            val plan = proxy.prepareProxyUrl(
                "http://127.0.0.1:${origin.address.port}/live.ts", null, null, true, false, 0L, 2, "127.0.0.1",
            )
            // A live MPEG-TS URL is turned into an HLS bridge whose cast URL is a playlist.
            assertTrue(plan.isLiveHlsBridge)
            assertTrue(plan.castUrl, plan.castUrl.endsWith("/index.m3u8"))
            val playlist = URL(plan.castUrl).readText()
            assertTrue(playlist, playlist.startsWith("#EXTM3U"))
            // Segment names are relative, so each one is resolved against the playlist URL.
            val segment = playlist.lines().first { it.endsWith(".ts") }
            val bytes = URL(URL(plan.castUrl), segment).readBytes()
            // Segments hold whole 188-byte TS packets, starting with the 0x47 sync byte.
            assertTrue(bytes.isNotEmpty() && bytes.size % 188 == 0)
            assertEquals(0x47.toByte(), bytes[0])

            // A playlist read through the proxy points its segments back at the proxy's own address.
            val vod = proxy.prepareProxyUrl("http://127.0.0.1:${origin.address.port}/vod/index.m3u8", null, null, false, false, 0L, 2, null)
            // The first URI line of the rewritten playlist must be absolute and point at the
            // proxy's host and port.
            val entry = URL(vod.castUrl).readText().lines().first { it.isNotBlank() && !it.startsWith("#") }
            assertTrue(entry, entry.startsWith("http://${URL(vod.castUrl).authority}/"))
            // Fetching that URI through the proxy returns the origin's one-packet segment.
            assertEquals(0x47.toByte(), URL(entry).readBytes()[0])
        } finally {
            proxy.stop()
            origin.stop(0)
        }
    }

    @Test
    fun castingAMovieAfterALiveChannelStopsTheLiveDownload() {
        // An endless MPEG-TS origin; the flag is set once the proxy stops reading it.
        val dropped = java.util.concurrent.atomic.AtomicBoolean(false)
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        origin.createContext("/live.ts") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            val chunk = ByteArray(188 * 100).also { for (i in 0 until 100) { it[i * 188] = 0x47; it[i * 188 + 1] = 0x1F; it[i * 188 + 2] = 0xFF.toByte() } }
            // The write fails once the proxy closes its connection to the origin, and only then is
            // the flag set.
            try { exchange.responseBody.use { out -> while (true) { out.write(chunk); out.flush(); Thread.sleep(20) } } } catch (e: Exception) { dropped.set(true) }
        }
        origin.executor = java.util.concurrent.Executors.newCachedThreadPool()
        origin.start()
        val proxy = LocalCastProxyServer(app)
        try {
            assertTrue(proxy.prepareProxyUrl("http://127.0.0.1:${origin.address.port}/live.ts", null, null, true, false, 0L, 2, "127.0.0.1").isLiveHlsBridge)
            // Preparing another URL has to end the live bridge's origin download; the wait below
            // fails after 15 seconds if the stream is still being read.
            proxy.prepareProxyUrl("http://127.0.0.1:${origin.address.port}/movie.mp4", null, null, false, false, 0L, 2, "127.0.0.1")
            waitFor("the live channel's download to stop") { dropped.get() }
        } finally {
            proxy.stop()
            origin.stop(0)
        }
    }

    @Test
    fun fragmentedMp4InitSegmentIsServedThroughTheProxy() {
        // A VOD playlist of fragmented MP4, its init segment named by a relative URI in EXT-X-MAP.
        val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // For anything but the playlist the origin replies with the request path, so the body of
        // the fetched init segment shows which origin URL the proxy resolved.
        origin.createContext("/vod/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".m3u8")) "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nseg1.m4s\n#EXT-X-ENDLIST\n".toByteArray()
                else exchange.requestURI.path.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // No executor is set, as every response here is short.
        origin.start()
        val proxy = LocalCastProxyServer(app)
        try {
            val vod = proxy.prepareProxyUrl("http://127.0.0.1:${origin.address.port}/vod/index.m3u8", null, null, false, false, 0L, 2, null)
            val map = URL(vod.castUrl).readText().lines().first { it.startsWith("#EXT-X-MAP") }
            // EXT-X-MAP URIs are rewritten like segment lines, into absolute URLs on the proxy's
            // own address.
            assertTrue(map, map.startsWith("#EXT-X-MAP:URI=\"http://${URL(vod.castUrl).authority}/proxy?"))
            // The relative init.mp4 has to resolve against the playlist's directory, which gives
            // /vod/init.mp4 at the origin.
            assertEquals("/vod/init.mp4", URL(map.substringAfter("URI=\"").substringBefore('"')).readText())
        } finally {
            proxy.stop()
            origin.stop(0)
        }
    }
}
