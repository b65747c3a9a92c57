/*
 * Robolectric tests that each commit a playback preference, open the player or the TV home screen,
 * and check what changed: the live player's renderers and audio track, the window's preferred
 * display mode, the request sent to a local proxy, picture-in-picture, or the phone player's
 * orientation and background play. Each test writes its preferences with commit() before the
 * activity is built. setUp empties the database, resets earlier app state and starts a PanelStub
 * serving one HLS channel. tearDown releases the shared PlaybackState player, closes the panel and
 * clears the decoder cache, so a codec or player left by one test does not reach the next.
 */
package tv.mitalin.iptv.ui.player

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import app.home.channels.ChannelTapHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import androidx.media3.common.C
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.DolbyVisionVideoRenderer
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job: the Settings -> Playback choices change what the app does: the live player's decoders and audio
 * track, the display's frame rate, the UDP proxy, the home preview's picture-in-picture and, on the
 * phone, the players' orientation, background playback and auto-rotate.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackSettingsTest {
    /**
     * The Robolectric application, shared by the stores, the database and the intents below.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    /**
     * A getter, so every read builds a new PlaybackSettingsStore and returns its preferences.
     */
    private val prefs get() = PlaybackSettingsStore(app).prefs

    @Before
    fun setUp() {
        // Run on Dispatchers.IO because Room refuses clearAllTables on the main thread.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        // Its base URL, panel.base, is the root of every stream URL the tests play.
        panel = PanelStub()
        // A 25 fps HLS channel with a stereo and a 5.1 audio rendition (its segments are not served).
        panel.write("files/live/master.m3u8", listOf(
            "#EXTM3U",
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Stereo\",LANGUAGE=\"en\",CHANNELS=\"2\",DEFAULT=YES,AUTOSELECT=YES,URI=\"stereo.m3u8\"",
            "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Surround 5.1\",LANGUAGE=\"en\",CHANNELS=\"6\",AUTOSELECT=YES,URI=\"surround.m3u8\"",
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1.640028,mp4a.40.2\",RESOLUTION=1920x1080,FRAME-RATE=25.000,AUDIO=\"aud\"",
            "video.m3u8",
        ).joinToString("\n"))
        // Each media playlist lists one 6 s segment, such as video-1.ts, which is never written;
        // the audio channel counts 2 and 6 come from the CHANNELS attributes in the master.
        for (name in listOf("video", "stereo", "surround")) {
            panel.write("files/live/$name.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:6.0,\n$name-1.ts\n")
        }
    }

    @After
    fun tearDown() {
        // Drops the player kept in the shared PlaybackState, which outlives the activity.
        PlaybackState.release(false)
        panel.close()
        // MediaCodecUtil caches decoder lookups, so the codec added in the frame-rate test would
        // otherwise still be seen later.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * Stream id 1 and playlist id 1 mark the stream as a live channel of the stored playlist,
     * named News One.
     */
    private fun playerIntent(url: String) = Intent(app, PlayerActivity::class.java)
        .putExtra("extra_stream_url", url).putExtra("extra_stream_id", 1).putExtra("extra_playlist_id", 1L)
        .putExtra("extra_channel_name", "News One")

    @Test
    fun decoderAndSurroundSettings_buildTheLivePlayer() {
        // commit() writes synchronously, so both flags are stored before the activity reads them.
        prefs.edit().putBoolean("prefer_software_video_decoder", true).putBoolean("prefer_surround_audio", true).commit()
        // setup() runs create, start and resume; the !! fails the test if no player was built.
        val exo = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent("${panel.base}/files/live/master.m3u8")).setup().get().player!!

        // The software video decoder takes the app's own video renderer, and the 5.1 rendition plays over the default stereo one.
        assertTrue((0 until exo.rendererCount).any { exo.getRenderer(it) is DolbyVisionVideoRenderer })
        // Track selection happens only after the master playlist has loaded in the background, so
        // the test polls instead of checking once.
        LiveTestSupport.waitFor {
            exo.currentTracks.groups.any { g -> g.type == C.TRACK_TYPE_AUDIO && g.isSelected && g.getTrackFormat(0).channelCount == 6 }
        }
    }

    @Test
    fun autoFrameRate_switchesToTheVideoAndRestoresOnStop() {
        // Only the live-channel switch is turned on.
        prefs.edit().putBoolean("afr_enabled_live", true).commit()
        // A 1080p television at 60 Hz that also offers 50 Hz, with an H.264 decoder.
        setDisplayMode(1)
        // A decoder for 1920x1080 video/avc, so the lookup for the stream's avc1 video finds one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.tv.avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build(),
        ).build())
        // Cleared after the codec is added, so no earlier cached lookup hides it.
        MediaCodecUtil.clearDecoderInfoCache()
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent("${panel.base}/files/live/master.m3u8")).setup()
        val window = controller.get().window

        // 25 fps asks for 50 Hz; once the display takes it, stopping the player asks for 60 Hz again.
        LiveTestSupport.waitFor { window.attributes.preferredDisplayModeId == 2 }
        // Reports 50 Hz (mode 2) as current, as a television would after taking the request; 25
        // fps fits 50 Hz evenly (2 x 25), while 60 Hz is not a multiple of 25.
        setDisplayMode(2)
        // Stopping the activity is what must ask for the earlier mode again.
        controller.pause().stop()
        // Mode 1 is the 60 Hz mode that was current before playback.
        assertEquals(1, window.attributes.preferredDisplayModeId)
    }

    @Test
    fun udpChannel_isAskedOfTheProxy() {
        // The server thread adds each request path; the test thread blocks on it below.
        val asked = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is then read back from
        // proxy.address.port.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path is recorded; 404 with length -1 sends no body, so the player gets no
            // stream and only the request matters.
            createContext("/") { ex -> asked.add(ex.requestURI.path); ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            // The proxy is the local server, on whatever port it was given.
            prefs.edit().putString("udp_proxy_host", "127.0.0.1").putInt("udp_proxy_port", proxy.address.port).commit()
            // A multicast UDP address; the "@" in it does not appear in the expected proxy path.
            Robolectric.buildActivity(PlayerActivity::class.java, playerIntent("udp://@239.1.2.3:1234")).setup()
            // Runs the main-thread work posted during setup.
            shadowOf(Looper.getMainLooper()).idle()
            // The expected path is /udp/ followed by group and port. poll returns null after 20 s,
            // which fails the assertion.
            assertEquals("/udp/239.1.2.3:1234", asked.poll(20, TimeUnit.SECONDS))
        } finally {
            // Inside finally, so the server stops even when the assertion fails.
            proxy.stop(0)
        }
    }

    @Test
    fun pipFromPreview_keepsThePreviewPlayingWhenTheAppIsLeft() {
        // The preview's picture-in-picture switch lives in AccountPrefs, not in the playback
        // store.
        AccountPrefs(app).prefs.edit().putBoolean("playback_pip_from_preview", true).commit()
        // android.software.leanback is the feature television devices declare.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        LiveTestSupport.fillPanel(panel)
        LiveTestSupport.addPlaylist(app, panel)
        val controller = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val home = controller.get()
        // The categories load in the background; the test waits until the News category is there.
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        // Two rows means the channel rows for News have been built.
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
        // Tapping the first row's channel starts the home preview.
        ChannelTapHandler(home, 0).invoke(home.epgRowAdapter.rows.first().channel, null, 0L, 0L)
        // The preview plays through the player kept in PlaybackState.
        LiveTestSupport.waitFor { PlaybackState.player?.playWhenReady == true }

        // The user presses Home while the preview plays.
        controller.userLeaving()
        // userLeaving() delivers the leave hint that pressing Home sends; the activity must be in
        // picture-in-picture by the time it returns.
        assertTrue(home.isInPictureInPictureMode)
    }

    @Test
    @Config(qualifiers = "+w360dp-h640dp-normal-port")
    fun phone_landscapePlayer_backgroundPlayback_rotateBackToPortrait() {
        // Granted before the activity is built; the preferences below are also set before it
        // opens.
        TestEntitlement.grant(app)
        AccountPrefs(app).prefs.edit().putBoolean("playback_background_mobile", true)
            .putBoolean("mobile_auto_rotate_exit_to_portrait", true).commit()
        // The qualifiers make the test a 360x640 dp portrait phone.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, playerIntent("${panel.base}/files/live/master.m3u8")).setup()
        val player = controller.get()
        // On the phone the player asks for sensor landscape even though the device is upright.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)

        // Sent to the background, the channel plays on.
        controller.pause().stop()
        // Runs what the stop posted before the player is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The shared player still wants to play after the activity has stopped.
        assertTrue(PlaybackState.player?.playWhenReady == true)

        // Back in front, the phone turned upright again (held for 300 ms) closes the player.
        controller.restart().resume().windowFocusChanged(true)
        // Turns the system auto-rotate switch on, which the upright check requires.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        // The orientation listener the activity registered; !! fails if it set none.
        val listener = player.autoRotate.listener!!
        // First 90 degrees (on its side), then 0 degrees twice; each reading is followed by 400
        // ms, so upright is held for more than the 300 ms.
        for (angle in listOf(90, 0, 0)) {
            listener.onOrientationChanged(angle)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        }
        // The player closes itself after upright has been held long enough.
        assertTrue(player.isFinishing)
    }

    /** The default display offers 1080p at 60 Hz (mode 1) and 50 Hz (mode 2) and shows [current]. */
    private fun setDisplayMode(current: Int) {
        // Both modes are 1920x1080; only the refresh rate differs, 60 Hz for id 1 and 50 Hz for id
        // 2.
        val modes = arrayOf(
            ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1920).setHeight(1080).setRefreshRate(60f).build(),
            ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1920).setHeight(1080).setRefreshRate(50f).build(),
        )
        // DisplayManagerGlobal is a hidden singleton, so it is reached by reflection; display 0 is
        // the default display.
        val global = ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.hardware.display.DisplayManagerGlobal"), "getInstance")
        val info = ReflectionHelpers.callInstanceMethod<Any>(global, "getDisplayInfo", ClassParameter.from(Int::class.javaPrimitiveType, 0))
        // supportedModes and appsSupportedModes both get the two modes, so either list offers 50
        // Hz.
        ReflectionHelpers.setField(info, "supportedModes", modes)
        ReflectionHelpers.setField(info, "appsSupportedModes", modes)
        // modeId is the mode currently shown; defaultModeId stays 60 Hz whatever is passed in.
        ReflectionHelpers.setField(info, "modeId", current)
        ReflectionHelpers.setField(info, "defaultModeId", 1)
        // The shadow's changeDisplay publishes the edited DisplayInfo as a display change.
        ReflectionHelpers.callInstanceMethod<Any>(Shadow.extract(global), "changeDisplay",
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Class.forName("android.view.DisplayInfo"), info))
        // Delivers the display-change callbacks on the main thread before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
