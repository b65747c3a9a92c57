/*
 * Robolectric tests that open PlayerActivity with intents pointing at a PanelStub, then press its
 * views, keys and dialog entries and check the ExoPlayer state, the activities it starts, the text
 * it shows and the audio offset it stores. setUp empties the database, installs the test
 * entitlement, declares picture-in-picture support and fills the panel plus one movie file.
 * tearDown releases the shared player and clears IptvApplication.lastActivity. Clearing
 * lastActivity matters because the picture-in-picture test judges the request by that reference.
 * Some tests reach into the player by reflection or call a bandwidth callback directly instead of
 * playing real media.
 */
package tv.mitalin.iptv.ui.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.media3.exoplayer.upstream.BandwidthMeter
import android.view.KeyEvent
import androidx.media3.ui.AspectRatioFrameLayout
import app.player.PlayerActionListener
import java.net.ServerSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.PlayerEventForwarder

/**
 * Job: the player's controls (play/pause, aspect) work on a playing title, and
 * picture-in-picture stays behind the entitlement check; a live player carries the live-edge listener;
 * the options hub reaches the player's other actions; with Show stream diagnostics on, the bitrate shows.
 * On catch-up, Left/Right and RW/FF seek by the skip step as the Remote control switches say.
 * Closing the audio delay keeps a channel's stored offset.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    /**
     * The Robolectric application, used for the intents, stores and database.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt in every setUp and closed in tearDown.
     */
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        // Declared for every test, so in the picture-in-picture test only the entitlement changes.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        // A file in the panel's movie area.
        panel.write("movie/Action/Film A.mp4", "film a")
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        // Cleared so a reference left by one test cannot pass or fail the sameness checks in
        // another.
        IptvApplication.lastActivity = null
        panel.close()
    }

    @Test
    fun controlsActOnThePlayer_pipNeedsEntitlement() {
        // A content id of vod_1 opens the URL as a title, not as a live channel.
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/movie/user/pass/1.mp4")
            .putExtra("extra_channel_name", "Film A")
            .putExtra("extra_content_id", "vod_1")
        // setup() runs create, start and resume on the activity.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val exo = player.player!!
        // The title starts playing without any press.
        assertTrue(exo.playWhenReady)

        // Play/pause pauses and plays again.
        player.findViewById<android.view.View>(R.id.btn_control_play_pause).performClick()
        // One click on play/pause clears playWhenReady, and the next sets it again.
        assertFalse(exo.playWhenReady)
        player.findViewById<android.view.View>(R.id.btn_control_play_pause).performClick()
        assertTrue(exo.playWhenReady)

        // The aspect button moves from fit to fill.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, player.playerView.resizeMode)
        // From RESIZE_MODE_FIT, one press of the aspect button gives RESIZE_MODE_FILL.
        player.findViewById<android.view.View>(R.id.button_aspect).performClick()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, player.playerView.resizeMode)

        // Picture-in-picture: refused (upsell) without an entitlement, requested with one.
        player.findViewById<android.view.View>(R.id.player_button_pip).performClick()
        // Without the entitlement the player does not become lastActivity; with it, it does. The
        // test uses that reference as the sign that picture-in-picture was requested.
        assertNotSame(player, IptvApplication.lastActivity?.get())
        // Granted on the same activity, with no rebuild in between.
        TestEntitlement.grant(app)
        player.findViewById<android.view.View>(R.id.player_button_pip).performClick()
        assertSame(player, IptvApplication.lastActivity?.get())
    }

    @Test
    fun aSecondTitleOpenedOnThePlayerReleasesTheFirstTitlesPlayer() {
        // Builds a title intent for id, such as .../2.mp4 with content id vod_2.
        fun title(id: String) = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/movie/user/pass/$id.mp4")
            .putExtra("extra_channel_name", "Film $id")
            .putExtra("extra_content_id", "vod_$id")
        // Keeps the controller, so the second intent reaches the same activity.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, title("1")).setup()
        val first = screen.get().player!!
        // newIntent delivers the second title to the running activity, not to a new one.
        screen.newIntent(title("2"))
        assertNotSame(first, screen.get().player)
        // The old ExoPlayer must be released, not only replaced.
        assertTrue("the first title's player is released", first.isReleased)
    }

    @Test
    fun optionsHubReachesTheOtherPlayerActions() {
        // A stream id with a .ts URL opens a live channel.
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/live/user/pass/1.ts")
            .putExtra("extra_stream_id", 1)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // Opens the overflow each time and clicks the entry whose label matches; first() throws if
        // no entry has that label.
        fun pick(label: String) {
            player.findViewById<android.view.View>(R.id.playerOverflow).performClick()
            val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
            val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
            // performItemClick with a null view runs the list's item click for that position.
            list.performItemClick(null, index, index.toLong())
            // Runs the work the choice posted.
            shadowOf(Looper.getMainLooper()).idle()
        }
        pick("Settings")
        // nextStartedActivity takes the intent off Robolectric's queue, so the next check sees
        // only the next launch.
        assertEquals(SettingsHubActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        pick("Search")
        assertEquals(SearchActivity::class.java.name, shadowOf(player).nextStartedActivity.component?.className)
        pick("More")
        // More opens another list dialog, which is now the latest one.
        val more = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView.adapter
        assertTrue((0 until more.count).any { more.getItem(it).toString() == "Share stream" })
    }

    @Test
    fun closingTheAudioDelayKeepsTheChannelsStoredOffset() {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/live/user/pass/1.ts")
            .putExtra("extra_stream_id", 1)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The key is the playlist id, a dash and the stream id 1; for playlist 5 it would be
        // "5-1".
        val key = "${player.playlistId}-1"
        // The stored offset of 200 is what the dialog must leave alone.
        player.liveChannelStore.setChannelAudioOffset(200, key)
        // Opened from the options and closed unchanged, the dialog leaves the stored offset.
        PlayerActionListener(player, 13).onClick(player.playerView)
        // Dismissed with nothing changed.
        ShadowDialog.getLatestDialog().dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // The stored value is still 200 after the dismiss.
        assertEquals(200, player.liveChannelStore.getChannelAudioOffset(key))
    }

    @Test
    fun streamDiagnosticsShowTheBitrate() {
        // Switched on before the activity is built.
        PlaybackSettingsStore(app).setShowDiagnosticsOverlay(true)
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/live/user/pass/1.ts")
            .putExtra("extra_stream_id", 1)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        (player.player!!.analyticsCollector as BandwidthMeter.EventListener).onBandwidthSample(1_000, 1_000_000L, 2_500_000L)
        // Runs the overlay update posted by the sample.
        shadowOf(Looper.getMainLooper()).idle()
        // The shown rate is the sample's estimate, 2,500,000 bit/s divided by 1000. The 1,000,000
        // bytes in 1,000 ms (8000 kbps) are not what the overlay shows.
        assertTrue(player.findViewById<TextView>(R.id.text_info).text.contains("2500 kbps"))
    }

    @Test
    fun catchUpSeeksByTheSkipStepAsTheRemoteControlSwitchesSay() {
        // A catch-up programme of ten minutes, its segments on a host that never answers, so the
        // player waits with its timeline known.
        val silent = ServerSocket(0)
        // 60 segments of 10 s make 600 s. VOD and ENDLIST fix the timeline; the bound socket never
        // accepts a connection, so loading stalls and the position stays where it is put.
        panel.write("files/replay.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
            "#EXTINF:10.0,\nhttp://127.0.0.1:${silent.localPort}/seg.ts\n".repeat(60) + "#EXT-X-ENDLIST\n")
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/files/replay.m3u8")
            .putExtra("extra_is_timeshift", true)
        // extra_is_timeshift opens the URL as catch-up.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val exo = player.player!!
        // Seeking is allowed only once the playlist has loaded.
        LiveTestSupport.waitFor { exo.isCurrentMediaItemSeekable }
        // Starts at 120 s so that seeks both ways stay inside the 600 s timeline.
        exo.seekTo(120_000L)
        // The Remote control switches are read from this store.
        val remote = RemoteKeyMapper(app).prefs
        // Hides the controller before each press, so every press starts from the same state. It
        // returns the position right after the key is released.
        fun press(code: Int): Long {
            player.playerView.hideController()
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            return exo.currentPosition
        }

        // Left/Right seeking is on by default and moves by the skip step (30 s); off, Right leaves it.
        assertEquals(150_000L, press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // 150 s less one 30 s step brings it back to 120 s.
        assertEquals(120_000L, press(KeyEvent.KEYCODE_DPAD_LEFT))
        remote.edit().putBoolean("seek_with_left_right", false).commit()
        // With Left/Right seeking off, Right leaves the position at 120 s.
        assertEquals(120_000L, press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // RW/FF on the media keys (the default), then on the D-pad.
        assertEquals(90_000L, press(KeyEvent.KEYCODE_MEDIA_REWIND))
        // Setting 1 moves RW/FF onto the D-pad, so Right seeks forward again: 90 s + 30 s = 120 s.
        remote.edit().putInt("rewind_ff_buttons", 1).commit()
        assertEquals(120_000L, press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // The silent socket is closed only when every assertion above has passed.
        silent.close()
    }

    @Test
    fun livePlayerCarriesTheLiveEdgeListener() {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/live/user/pass/1.ts")
            .putExtra("extra_stream_id", 1)
        // A URL with a stream id opens as a live channel.
        val exo = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get().player!!
        // The player's own listener set (media3 keeps it private).
        fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)!!
        // Reads the player's listeners field, then that object's own listeners collection, then
        // each element's listener field. The test fails if any of these fields is missing.
        val listeners = (field(field(exo, "listeners"), "listeners") as Iterable<*>).map { field(it!!, "listener") }
        // The forwarder must be bound to this very player (===), not only be present.
        assertTrue(listeners.any { it is PlayerEventForwarder && it.player === exo })
    }
}
