/*
 * Tests catch-up playback on the stub panel's playlist, which setUp extends with a News stream
 * that has archive. The first test builds the Xtream archive address and checks that home plays it
 * only once the entitlement is granted. The two TV-sized tests share a helper: LEFT is held on an
 * archived row, OK then opens PlayerActivity on the archive, and going live from there must get
 * past "Loading…". A separate test starts PlayerActivity directly with the timeshift flag to check
 * that OK brings back controls that have been hidden.
 */
package tv.mitalin.iptv.ui.home

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.player.PlayerActionListener
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ArchiveUrlCoroutine
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/** Job: play a past programme from the provider's archive (catch-up), behind the entitlement check. */
@RunWith(RobolectricTestRunner::class)
class CatchUpTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        // Turns on the Android TV (leanback) system feature, so the app runs as it would on a TV.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        // Written before addPlaylist, so the playlist is added with this stream already on the
        // panel.
        panel.write("live/News/Replay [one.tv] [archive 7].ts", "live replay")
        LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() {
        // Releases the shared PlaybackState so no player or stream address carries over into the
        // next test.
        PlaybackState.release(false)
        panel.close()
    }

    @Test
    fun pastProgrammePlaysFromTheArchive_onlyWithEntitlement() {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.isNotEmpty() }
        // The provider keeps a week of archive for this channel.
        val channel = home.epgRowAdapter.rows.first().channel.copy(tvArchive = 1, tvArchiveDuration = 7)
        // Three hours back, cut down to a whole minute: a start at 10:07:45 becomes 07:07:00, so
        // the minute-precision time in the address marks the exact start.
        val start = (System.currentTimeMillis() / 1000L - 3 * 3600L) / 60L * 60L
        // 5400 seconds is 90 minutes, which is the 90 in the expected timeshift path.
        val programme = EpgTimelineProgramme(1L, "one.tv", "Yesterday's Match", start, start + 5400L)

        // The Xtream archive address: minutes, local start time and stream id.
        val catchup = runBlocking { ArchiveUrlCoroutine(ChannelKeyResolver(app), channel, programme, programme.endUnix) }
        val when_ = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(start * 1000L))
        // The expected form is panel base, then timeshift, then user and pass, then minutes, then
        // the local start, then the stream id with .ts.
        assertEquals("${panel.base}/timeshift/user/pass/90/$when_/${channel.streamId}.ts", catchup.url)

        // The channel previews live first.
        home.startPlayback(channel)
        LiveTestSupport.waitFor { PlaybackState.player != null }

        // Without an entitlement the archive is not played.
        home.playCatchUp(channel, programme)
        LiveTestSupport.waitFor { true }
        // A negative check: the stream address must still not contain the timeshift path.
        assertFalse(PlaybackState.streamUrl.orEmpty().contains("/timeshift/"))

        // With one, the archive replaces the live stream.
        TestEntitlement.grant(app)
        home.playCatchUp(channel, programme)
        // After the grant the same call has to change the stream address to the archive one.
        LiveTestSupport.waitFor { PlaybackState.streamUrl.orEmpty().contains("/timeshift/") }
        assertTrue(PlaybackState.streamUrl!!.endsWith("/${channel.streamId}.ts"))
    }

    /**
     * The qualifiers run the test on a 960x540 dp landscape television setup.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun heldLeftAtTheStartOfACatchUpRowPlaysItsArchive() = holdLeftAtTheStartOfTheCatchUpRow(preview = true)

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun heldLeftWithNoPreviewPlaysTheArchiveInTheHomePlayer() = holdLeftAtTheStartOfTheCatchUpRow(preview = false)

    @Test
    fun okBringsBackTheControlsOfACatchUpOnceTheyHide() {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/live/user/pass/1.ts")
            .putExtra("extra_is_timeshift", true)
        // Started straight from an intent carrying the timeshift flag, without going through home.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The stub's stream is no media: the view would bring the controls up for a dead stream by itself.
        screen.playerView.controllerAutoShow = false
        // Showing and then hiding the controls leaves them hidden, the state in which OK has to
        // bring them back.
        screen.playerView.showController()
        screen.playerView.hideController()
        LiveTestSupport.waitFor { !screen.playerView.isControllerFullyVisible }
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // Moves the main looper a second forward so the controls can finish appearing before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue("OK shows the hidden controls again", screen.playerView.isControllerFullyVisible)
    }

    private fun holdLeftAtTheStartOfTheCatchUpRow(preview: Boolean) {
        // Adds the guide so the row has a programme airing now at its start; the entitlement is
        // granted so the archive may play.
        LiveTestSupport.addGuide(app)
        TestEntitlement.grant(app)
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.any { it.channel.tvArchive == 1 } }
        val position = home.epgRowAdapter.rows.indexOfFirst { it.channel.tvArchive == 1 }
        // Live preview runs only in the preview case, so both home states get tested.
        if (preview) home.startPlayback(home.epgRowAdapter.rows[position].channel)
        // Waits until the player's presence matches the case and the row is bound to a view
        // holder.
        LiveTestSupport.waitFor { (PlaybackState.player != null) == preview && home.recyclerEpgRows.findViewHolderForAdapterPosition(position) != null }
        val row = home.recyclerEpgRows.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<EpgTimelineRowView>(R.id.epg_row)
        row.requestFocus()

        // LEFT held past the hold time on the programme airing now (the row's start) plays it from the archive.
        val down = SystemClock.uptimeMillis()
        row.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 0))
        // Moves the looper 500 ms forward with LEFT still down, so a delayed hold action can run
        // before the UP comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        LiveTestSupport.waitFor { PlaybackState.streamUrl.orEmpty().contains("/timeshift/") }
        // The UP's event time is 1500 ms after the DOWN, past the hold time.
        row.dispatchKeyEvent(KeyEvent(down, down + 1500, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 0))

        // OK then opens the player on the archive as catch-up; the channel is not tuned live.
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        // The intent for the next started activity is read from home's shadow; it must be the
        // player with the archive address and the timeshift flag.
        val player = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player?.component?.className)
        assertTrue(player.getStringExtra("extra_stream_url").orEmpty().contains("/timeshift/"))
        assertTrue(player.getBooleanExtra("extra_is_timeshift", false))

        // Go live there tunes the channel live under the recovery of the player home made: "Loading…" does not stay.
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, player).setup().get()
        PlayerActionListener(screen, 21).onClick(screen.playerView)
        // Waits until the player's media item is a live address again instead of the archive one.
        LiveTestSupport.waitFor { screen.player?.currentMediaItem?.localConfiguration?.uri.toString().contains("/live/") }
        // The stub's stream is no media: the player fails and retries as the looper's clock moves on.
        LiveTestSupport.waitFor {
            // Each poll moves the clock a second forward so the player's retries can run; the wait
            // ends once the status text is no longer the loading text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            screen.playbackStatus.text.toString() != app.getString(R.string.player_loading)
        }
    }
}
