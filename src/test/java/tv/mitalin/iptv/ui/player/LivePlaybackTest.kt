package tv.mitalin.iptv.ui.player

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.PlaybackException
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.R
import app.home.channels.ChannelTapHandler
import app.player.PlayerActionListener
import app.player.PlayerUiCallback
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job: preview a channel on the home screen, then open it fullscreen; zap to the next channel of
 * the group, see the channel left in the recent strip, and move to a backup host of the playlist
 * when the stream fails; zapping wraps within the group it was opened from, and zapping on into
 * another group names that group. With "Resume last
 * channel on reopen" on, opening the app again brings back the channel watched last. Buttons mapped
 * in Settings -> Remote control act on home and in the player.
 */
@RunWith(RobolectricTestRunner::class)
class LivePlaybackTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    private var playlistId = 0L

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        playlistId = LiveTestSupport.addPlaylist(app, panel)
        LiveTestSupport.addGuide(app)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    @Test
    fun previewThenFullscreen_zap_recentStrip_backupHost() {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
        val one = home.epgRowAdapter.rows.first { it.channel.name == "Channel One" }.channel

        // A first press on the channel previews it in the mini player...
        val tap = ChannelTapHandler(home, 0)
        tap.invoke(one, null, 0L, 0L)
        LiveTestSupport.waitFor { PlaybackState.player != null && PlaybackState.lastErrorCode == one.streamId }
        assertEquals(one.streamId, home.currentChannel?.streamId)

        // ...a second press opens the fullscreen player, which takes over the preview's player.
        tap.invoke(one, null, 0L, 0L)
        val intent: Intent = shadowOf(home).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        assertEquals(one.streamId, intent.getIntExtra("extra_stream_id", -1))
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertSame(PlaybackState.player, player.player)

        // Channel down zaps to the other channel of the group, over the controls too.
        player.playerView.showController()
        LiveTestSupport.waitFor { player.playerView.isControllerFullyVisible }
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        LiveTestSupport.waitFor { player.streamId != one.streamId }
        assertEquals("Channel Two", player.channelName)

        // The channel left behind shows in the recent strip.
        LiveTestSupport.waitFor { player.recentChannelAdapter.items.any { it.channel.streamId == one.streamId } }

        // A failing stream moves to the playlist's backup host, keeping the channel.
        val backup = "http://127.0.0.1:${panel.port + 1}"
        PlaylistSettingsStore(app).updateSettings(playlistId) { it.copy(backupHosts = listOf(backup)) }
        val failure = PlaybackException("connection failed", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        val handled = PlayerUiCallback(WeakReference(player), 0).invoke(failure) as Boolean
        assertTrue(handled)
        assertTrue(player.streamUrl.startsWith(backup))
        assertNotEquals(0, player.triedBackupHosts.size)
        assertNotNull(player.player?.currentMediaItem)

        // With every host tried, the channel is not replayed over and over on the stream that failed.
        PlayerUiCallback(WeakReference(player), 0).invoke(failure)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(ShadowToast.showedToast("Stream unavailable — switching to Channel Two"))
        assertTrue(player.streamUrl.startsWith(backup))

        // Given no group's list (a player opened from search), channel down on past the group's last
        // channel reaches Kids, and the player names it.
        PlaybackState.channelList = emptyList()
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        LiveTestSupport.waitFor { player.channelName == "Cartoons" }
        assertTrue(player.findViewById<TextView>(R.id.player_title_secondary).text.contains("Kids"))
    }

    /** Previews [name] of the News group on a new home screen, then opens it fullscreen. */
    private fun playFullscreen(name: String, newsChannels: Int = 2): Pair<TvHomeActivity, PlayerActivity> {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == newsChannels }
        val channel = home.epgRowAdapter.rows.first { it.channel.name == name }.channel
        val tap = ChannelTapHandler(home, 0)
        tap.invoke(channel, null, 0L, 0L)
        LiveTestSupport.waitFor { PlaybackState.lastErrorCode == channel.streamId }
        tap.invoke(channel, null, 0L, 0L)
        return home to Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun channelUpOnTheGroupsFirstChannelWrapsToItsLast_notToThePlaylistsLast() {
        val player = playFullscreen("Channel One").second
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        LiveTestSupport.waitFor { player.channelName != "Channel One" }
        assertEquals("Channel Two", player.channelName)
    }

    @Test
    fun channelsButtonOpensTheGuide_aPickPlays_zapWorksAfter() {
        val player = playFullscreen("Channel One").second
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        val guide = player.guideOverlay!!
        assertEquals(View.VISIBLE, guide.visibility)
        LiveTestSupport.waitFor { guide.epgRowAdapter.rows.any { it.channel.name == "Channel Two" } }
        guide.onChannelSelected!!(guide.epgRowAdapter.rows.first { it.channel.name == "Channel Two" }.channel)
        LiveTestSupport.waitFor { player.channelName == "Channel Two" }
        assertNotEquals(View.VISIBLE, guide.visibility)
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        LiveTestSupport.waitFor { player.channelName == "Channel One" }
    }

    @Test
    fun aPastProgrammePickedInTheGuidePlaysFromTheArchive_underItsTitle() {
        val player = playFullscreen("Channel One").second
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        val guide = player.guideOverlay!!
        LiveTestSupport.waitFor { guide.epgRowAdapter.rows.any { it.channel.name == "Channel One" } }
        val channel = guide.epgRowAdapter.rows.first { it.channel.name == "Channel One" }.channel.copy(tvArchive = 1, tvArchiveDuration = 7)
        val now = System.currentTimeMillis() / 1000L
        guide.onArchiveSelected!!(channel, EpgTimelineProgramme(0L, "one.tv", "Early News", now - 7200, now - 3600))
        LiveTestSupport.waitFor { player.streamUrl.contains("/timeshift/user/pass/60/") }
        assertEquals("Early News", player.findViewById<TextView>(R.id.epgOverlayCurrentProgram).text.toString())
    }

    @Test
    fun aProgrammeStillOnPickedInTheGuideGoesBackLiveWhenItsArchiveEnds() {
        val player = playFullscreen("Channel One").second
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        val guide = player.guideOverlay!!
        LiveTestSupport.waitFor { guide.epgRowAdapter.rows.any { it.channel.name == "Channel One" } }
        val channel = guide.epgRowAdapter.rows.first { it.channel.name == "Channel One" }.channel.copy(tvArchive = 1, tvArchiveDuration = 7)
        val now = System.currentTimeMillis() / 1000L
        guide.onArchiveSelected!!(channel, EpgTimelineProgramme(0L, "one.tv", LiveTestSupport.NOW_TITLE, now - 600, now + 1800))
        LiveTestSupport.waitFor { player.streamUrl.contains("/timeshift/user/pass/") }
        // The archive has caught up with the programme on air and ends: the channel plays live again.
        player.onArchiveEnded(System.currentTimeMillis())
        assertEquals("${panel.base}/live/user/pass/${channel.streamId}.ts", player.streamUrl)
    }

    @Test
    fun theGuideOpensOnThePlayingChannelsRow_farDownALongGroup() {
        for (i in 10..39) panel.write("live/News/News $i [n$i.tv].ts", "live")
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.addPlaylist(app, panel)
        val (home, player) = playFullscreen("News 20", 32)
        val channel = home.epgRowAdapter.rows.first { it.channel.name == "News 20" }.channel
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        val guide = player.guideOverlay!!
        LiveTestSupport.waitFor { guide.epgRowAdapter.rows.size == 32 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The guide scrolls the playing channel's row to the middle and focuses it.
        val position = guide.epgRowAdapter.rows.indexOfFirst { it.channel.streamId == channel.streamId }
        val row = guide.recyclerEpgRows.findViewHolderForAdapterPosition(position)?.itemView
        assertTrue("row $position of 32 is on screen and focused", row?.hasFocus() == true)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun theGuideOverlaysTimeHeaderStartsOverTheProgrammes() {
        val player = playFullscreen("Channel One").second
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        val guide = player.guideOverlay!!
        LiveTestSupport.waitFor { guide.recyclerEpgRows.findViewHolderForAdapterPosition(0) != null }
        fun left(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[0].toFloat()
        // The row's programmes start after the channel column (and its 3 dp favourite mark).
        val programmes = guide.recyclerEpgRows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.epg_row)
        assertEquals(left(programmes), left(guide.findViewById(R.id.guideTimeHeaderScroll)), guide.dpToPx(3f).toFloat())
    }

    @Test
    fun goLiveOnACatchUpTunesTheChannelLive() {
        val one = runBlocking { ChannelCache.getInstance(app).getChannels(AppDatabase.getInstance(app).playlistDao().getById(playlistId)!!) }
            .first { it.name == "Channel One" }
        // A past programme opened from the guide as catch-up (ArchivePlaybackLauncher's extras).
        val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_stream_url", "${panel.base}/timeshift/user/pass/60/2026-01-01:10-00/${one.streamId}.ts")
            .putExtra("extra_playlist_id", playlistId).putExtra("extra_stream_id", one.streamId).putExtra("extra_channel_name", one.name)
            .putExtra("extra_programme_title", "Early News").putExtra("extra_is_timeshift", true)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        PlayerActionListener(player, 21).onClick(player.playerView)
        LiveTestSupport.waitFor { player.findViewById<TextView>(R.id.epgOverlayCurrentProgram).text.toString() == LiveTestSupport.NOW_TITLE }
        assertEquals("${panel.base}/live/user/pass/${one.streamId}.ts", player.player?.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun theFloatingPlayerAfterAZapPlaysTheZappedToChannel() {
        val player = playFullscreen("Channel One").second
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        LiveTestSupport.waitFor { player.channelName == "Channel Two" }
        // More -> Floating player, without picture-in-picture: the player reopens.
        PlayerActionListener(player, 23).onClick(player.playerView)
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Floating player" }
        list.performItemClick(null, index, index.toLong())
        val floating = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(player).nextStartedActivity).setup().get()
        assertEquals("Channel Two", floating.channelName)
        assertSame(PlaybackState.player, floating.player)
    }

    @Test
    fun backClosesTheGuideFirst_thenThePlayer() {
        val player = playFullscreen("Channel One").second
        player.findViewById<View>(R.id.btn_nav_channels).performClick()
        player.onBackPressedDispatcher.onBackPressed()
        assertNotEquals(View.VISIBLE, player.guideOverlay!!.visibility)
        assertFalse(player.isFinishing)
        repeat(3) { if (!player.isFinishing) player.onBackPressedDispatcher.onBackPressed() }
        assertTrue(player.isFinishing)
    }

    @Test
    fun aMissingStreamShowsTheRecoveryMessage_onThePreviewAndInThePlayer() {
        // The last channel's file goes (the ids before it stay): its stream answers 404.
        panel.write("live/News/Channel Two [two.tv].ts", "").delete()
        val (home, player) = playFullscreen("Channel Two")
        val deadline = System.currentTimeMillis() + 30_000
        while (home.previewPlaybackStatus.visibility != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        assertEquals(View.VISIBLE, home.previewPlaybackStatus.visibility)
        assertEquals(View.VISIBLE, player.playbackStatus.visibility)
        assertEquals(home.previewPlaybackStatus.text.toString(), player.playbackStatus.text.toString())
    }

    @Test
    fun recordInThePlayerRecordsThePlayingChannel() {
        TestEntitlement.grant(app)
        app.getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).edit().putBoolean("recording_prompt_seen", true).commit()
        val player = playFullscreen("Channel One").second
        PlayerActionListener(player, 22).onClick(player.playerView)
        LiveTestSupport.waitFor { shadowOf(app as Application).peekNextStartedService() != null }
        val start = shadowOf(app as Application).nextStartedService
        assertEquals("tv.mitalin.iptv.RECORDING_START", start.action)
        assertEquals(player.currentChannel!!.streamUrl, start.getStringExtra("extra_recording_url"))
        // The service records the stream (until it ends here) and lists the file it wrote.
        Robolectric.buildService(RecordingService::class.java, start).create().startCommand(0, 1)
        LiveTestSupport.waitFor { RecordingStore(app).loadRecordings().any { it.fileSizeBytes == "live one".length.toLong() } }
    }

    @Test
    fun thePlayerSwitchesOfAppearanceTakeEffect() {
        for (on in listOf(false, true)) {
            // Off: the settings' defaults; on: each switch turned the other way.
            tv.mitalin.iptv.data.AppearanceSettings(app).preferences.edit()
                .putBoolean("show_recent_in_player", !on).putBoolean("show_channel_zap_popup", !on)
                .putBoolean("default_overlay_transport_controls", on).putBoolean("always_show_clock_in_player", on).commit()
            tv.mitalin.iptv.data.PlaybackSettingsStore(app).prefs.edit().putBoolean("show_black_on_switch", on).commit()
            val player = playFullscreen("Channel One").second
            // The stub's streams do not play here: the view would bring the controls up for a dead stream by itself.
            player.playerView.controllerAutoShow = false
            assertEquals(on, player.recyclerRecentChannels.visibility == android.view.View.GONE)
            val keep = androidx.media3.ui.PlayerView::class.java.getDeclaredField("keepContentOnPlayerReset").apply { isAccessible = true }
            assertEquals(!on, keep.getBoolean(player.playerView))

            // Hidden controls take the clock along unless it is always shown.
            player.playerView.hideController()
            LiveTestSupport.waitFor { !player.playerView.isControllerFullyVisible }
            assertEquals(on, player.findViewById<android.view.View>(R.id.text_clock).visibility == android.view.View.VISIBLE)

            // A zap shows the channel name pop-up (the controls) only while that switch is on.
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
            player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
            LiveTestSupport.waitFor { player.channelName == "Channel Two" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals(!on, player.playerView.isControllerFullyVisible)

            // OK brings up the controls: with "controls first" the play/pause button has the focus.
            player.playerView.hideController()
            LiveTestSupport.waitFor { !player.playerView.isControllerFullyVisible }
            player.playerView.showController()
            LiveTestSupport.waitFor { player.playerView.isControllerFullyVisible }
            assertEquals(on, player.findViewById<android.view.View>(R.id.btn_control_play_pause).isFocused)
            PlaybackState.release(false)
        }
    }

    @Test
    fun remoteButtonsMappedInSettingsActOnHomeAndInThePlayer() {
        // As Settings -> Remote control stores them: Red on the TV guide page opens Search, OK held
        // on the Player page turns on the next channel.
        RemoteKeyMapper(app).setAction("red", "guide", "search")
        RemoteKeyMapper(app).setAction("ok", "player_long", "channel_down")
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        home.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED))
        assertEquals(SearchActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)

        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
        val one = home.epgRowAdapter.rows.first { it.channel.name == "Channel One" }.channel
        ChannelTapHandler(home, 0).invoke(one, null, 0L, 0L)
        LiveTestSupport.waitFor { PlaybackState.lastErrorCode == one.streamId }
        ChannelTapHandler(home, 0).invoke(one, null, 0L, 0L)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // OK pressed down and held (a repeat), then let go.
        for (repeat in 0..1) player.dispatchKeyEvent(KeyEvent(5L, 5L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat))
        player.dispatchKeyEvent(KeyEvent(5L, 6L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        LiveTestSupport.waitFor { player.channelName == "Channel Two" }
    }

    @Test
    fun reopenedAppResumesTheLastChannelFullscreen() {
        AccountPrefs(app).apply {
            // The stored account of a playlist already added, and the resume setting on (fullscreen is its default).
            preferences.edit().putString("server_url", panel.base).putString("username", "user").putString("password", "pass").commit()
            setResumeLastChannelOnOpen(true)
        }
        val controller = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val home = controller.get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "Kids" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "Kids" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 1 }
        val cartoons = home.epgRowAdapter.rows.single().channel
        ChannelTapHandler(home, 0).invoke(cartoons, null, 0L, 0L)
        LiveTestSupport.waitFor { PlaybackState.lastErrorCode == cartoons.streamId }

        // The user leaves the app and opens it again from the launcher, in the same process.
        controller.pause().stop().destroy()
        // So are the players that earlier tests in this process left open (in picture-in-picture).
        IptvApplication.lastActivity = null
        IptvApplication.trackedActivity = null
        val login = Robolectric.buildActivity(LoginActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        LiveTestSupport.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val reopened = shadowOf(login).nextStartedActivity
        assertTrue(reopened.toString(), reopened.getBooleanExtra("extra_resume_last_channel", false))
        val again = Robolectric.buildActivity(TvHomeActivity::class.java, reopened).setup().get()
        LiveTestSupport.waitFor { shadowOf(again).peekNextStartedActivity() != null }
        val player = shadowOf(again).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(cartoons.streamId, player.getIntExtra("extra_stream_id", -1))
        assertEquals("Kids", again.selectedCategory?.categoryName)
    }
}
