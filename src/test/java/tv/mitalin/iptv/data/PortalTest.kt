/*
 * Checks a portal playlist end to end: it is added through the setup dialog's review step,
 * refreshed by the worker, and then used. The stored stalker: links are resolved to playable token
 * URLs, and ContentRepository pages the VOD and series libraries. The player is also tested, both
 * recovering from an expired link and zapping onto another portal channel. A fresh panel process
 * is started for each test over a folder holding one allowed MAC, one live channel, fifteen films
 * and a two-episode show, and the shared database is emptied first. portal() gives every test the
 * same saved entity, and params() lets the worker run directly without WorkManager.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import app.settings.PlaylistFormState
import app.settings.PlaylistSetupDialog
import app.settings.PlaylistSource
import app.settings.PreviewSummary
import com.google.common.util.concurrent.Futures
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job 3: resolve a portal (stalker:) link and page the portal's VOD library; the player retunes a
 * portal channel whose link expired on a fresh link.
 */
@RunWith(RobolectricTestRunner::class)
class PortalTest {

    /**
     * The Robolectric application serves as the context for the dialog's database, the worker, the
     * resolver and the player.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * This one database instance is shared by every test, so startPanel clears all its tables
     * first.
     */
    private val db = AppDatabase.getInstance(app)
    /**
     * Started in startPanel and closed in stopPanel, so each test talks to its own panel on its
     * own port.
     */
    private lateinit var panel: PanelStub

    @Before
    fun startPanel() {
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        panel = PanelStub()
        // Only this MAC is let in. The tests give it in both dash-lowercase and colon-uppercase
        // form, while a different MAC is refused with 401.
        panel.write("macs.txt", "00:1A:79:00:00:01\n")
        panel.write("live/News/Channel One [one.tv].ts", "live one")
        // Fifteen films named Film 01 to Film 15 by the %02d pattern; at 14 to a page, page 2
        // holds only Film 15.
        for (n in 1..15) panel.write("movie/Action/Film %02d.mp4".format(n), "film $n")
        // One show with two episodes of season 1, enough for one season with one page of episodes.
        panel.write("series/Drama/The Show/S01E01 Pilot.mkv", "pilot")
        panel.write("series/Drama/The Show/S01E02 Second.mkv", "second")
    }

    @After
    fun stopPanel() = panel.close()

    /** Added through the setup dialog's review: the MAC typed in its slot, the serial left blank. */
    private suspend fun portal(mac: String): PlaylistEntity {
        // setup() drives the activity through create, start and resume, so it has an attached
        // window and a result registry for the dialog.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var saved: PlaylistEntity? = null
        // The dialog needs a launcher for its file picker, so one is registered with an empty
        // callback.
        val launcher = activity.activityResultRegistry.register("pick", ActivityResultContracts.StartActivityForResult()) {}
        // The save callback only captures the entity and calls onDone; the row is inserted further
        // down by the test itself.
        val setup = PlaylistSetupDialog(activity, activity, launcher) { entity, _, _, _, onDone -> saved = entity; onDone() }
        setup.open()
        // Opens straight at the review step as a STALKER source, with the portal path under the
        // panel's base and the MAC entered in the username slot.
        setup.showReview(PlaylistSource.STALKER, PlaylistFormState(label = "Portal", server = "${panel.base}/c/", username = mac), PreviewSummary(1))
        val buttons = ArrayList<View>()
        // single() fails when no button or more than one button carries this text, so the click
        // always hits the one meant.
        setup.dialog!!.window!!.decorView.findViewsWithText(buttons, "Add playlist", View.FIND_VIEWS_WITH_TEXT)
        buttons.single().performClick()
        // Runs the work the click posted to the main looper; afterwards a null dialog shows that
        // it closed after saving.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, setup.dialog)
        val id = db.playlistDao().insert(saved!!)
        // Reading the row back gives the entity with its database id, which the worker and the
        // caches key on.
        return db.playlistDao().getById(id)!!
    }

    /**
     * Hand-built parameters with attempt count and generation 0 and no-op progress and foreground
     * updaters, so doWork can be awaited directly.
     */
    private fun params(playlistId: Long): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(
            UUID.randomUUID(), workDataOf("playlist_id" to playlistId), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
            ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
        )
    }

    @Test
    fun resolvesAStalkerLinkAndPagesTheVodLibrary() = runBlocking {
        // The MAC is given in dash-lowercase form, and the refresh still succeeds with it.
        val playlist = portal("00-1a-79-00-00-01")

        // The portal's channels carry stalker: links, resolved when played.
        assertEquals(ListenableWorker.Result.success(), PlaylistRefreshWorker(app, params(playlist.id)).doWork())
        val channel = ChannelCache(app).getChannels(playlist).single()
        assertEquals("Channel One", channel.name)
        assertTrue(channel.streamUrl.startsWith("stalker:"))
        // Resolution asks the portal for a live link carrying a token; reading that link back
        // returns the channel file's own text.
        val resolved = StalkerLinkResolver(channel, false, app).resolve()
        assertTrue(resolved.streamUrl, resolved.streamUrl.startsWith("${panel.base}/portal/stream/live/1.ts?token="))
        assertEquals("live one", URL(resolved.streamUrl).readText())

        // The VOD library, 14 items a page.
        val repository = ContentRepository(ChannelHelper.createApiClient(app, playlist))
        // false selects the movie library, whose module is "vod"; true selects the series library
        // further down.
        val movies = repository.loadLibrary(false)
        assertEquals("vod", movies.module)
        assertEquals(listOf(LibraryCategory("1", "Action")), movies.categories)
        // The arguments are the category id "1", an empty search and page 1, with pages counted
        // from 1.
        val first = repository.loadPage(movies, false, "1", "", 1)
        assertEquals(14, first.items.size)
        assertTrue(first.hasMore)
        val last = repository.loadPage(movies, false, "1", "", 2)
        assertEquals(listOf("Film 15"), last.items.map { it.name })
        assertFalse(last.hasMore)
        assertEquals("film 15", URL(repository.streamUrl(movies, last.items.single())).readText())
        // A null category with the search "film 03" finds Film 03 by a case-insensitive match
        // across the whole library.
        assertEquals(listOf("Film 03"), repository.loadPage(movies, false, null, "film 03", 1).items.map { it.name })

        // A series opens into its seasons, and a season into its episodes.
        val series = repository.loadLibrary(true)
        assertEquals("series", series.module)
        // With a null category the whole series library is one item, the show, marked by its show
        // flag.
        val show = repository.loadPage(series, true, null, "", 1).items.single()
        assertTrue(show.show)
        // episodesOf works at two levels: on a show it lists seasons, and on a season it lists
        // episodes, numbered rather than named after the files.
        val season = repository.episodesOf(show, series, 1).items.single()
        assertEquals("Season 1", season.name)
        val episodes = repository.episodesOf(season, series, 1)
        assertEquals(listOf("Episode 1", "Episode 2"), episodes.items.map { it.name })
        assertFalse(episodes.hasMore)
        // The second episode's stream returns the text of S01E02 Second.mkv.
        assertEquals("second", URL(repository.streamUrl(series, episodes.items[1])).readText())
    }

    @Test
    fun thePlayerRetunesAPortalChannelOnAFreshLink() {
        // Not wrapped in one runBlocking, since the main looper is idled between blocking calls
        // while the player waits on the panel.
        val playlist = runBlocking { portal("00:1A:79:00:00:01") }
        val channel = runBlocking {
            assertEquals(ListenableWorker.Result.success(), PlaylistRefreshWorker(app, params(playlist.id)).doWork())
            ChannelCache(app).getChannels(playlist).single()
        }
        // The channel plays on a link that the portal no longer serves; recovery asks for a fresh one.
        val expired = "${panel.base}/portal/stream/live/1.ts?token=expired"
        val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_stream_url", expired)
            .putExtra("extra_playlist_id", playlist.id).putExtra("extra_stream_id", channel.streamId)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The expired URL is passed in, so the player starts on the bad link and not on a freshly
        // resolved one.
        player.switchToChannel(channel, null, expired)
        // A source error with a bad HTTP status is fed to the recovery path, as if the portal had
        // refused the link.
        PlaybackState.playerListener!!.handlePlaybackError(
            ExoPlaybackException.createForSource(IOException("link expired"), PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS), "expired",
        )
        // Reads the URI of the current media item; with no item this becomes the text "null",
        // which never equals expired, so the loop ends and the assertion fails.
        fun playing() = player.player?.currentMediaItem?.localConfiguration?.uri.toString()
        val deadline = System.currentTimeMillis() + 20_000
        while (playing() == expired && System.currentTimeMillis() < deadline) {
            // Each pass moves the main looper 500 ms of virtual time and then sleeps 50 ms of real
            // time, so the request to the panel on another thread can finish; the loop gives up
            // after 20 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(50)
        }
        // The message shows the URI actually playing when the check fails.
        assertTrue(playing(), playing().startsWith("${panel.base}/portal/stream/live/1.ts?token=") && playing() != expired)
        // The player lives in shared static state, so it is released before the next test builds
        // its own.
        PlaybackState.release(false)
    }

    @Test
    fun aZapOntoAPortalChannelPlaysItsLink() {
        // Written before the refresh, so the portal lists a second channel for the zap to reach.
        panel.write("live/News/Channel Two [two.tv].ts", "live two")
        LiveTestSupport.forgetEarlierApp()
        val playlist = runBlocking { portal("00:1A:79:00:00:01") }
        val one = runBlocking {
            assertEquals(ListenableWorker.Result.success(), PlaylistRefreshWorker(app, params(playlist.id)).doWork())
            ChannelCache(app).getChannels(playlist).first { it.name == "Channel One" }
        }
        // Any token will do for the starting link; the test only watches for the link made for
        // channel 2.
        val intent = Intent(app, PlayerActivity::class.java).putExtra("extra_stream_url", "${panel.base}/portal/stream/live/1.ts?token=t")
            .putExtra("extra_playlist_id", playlist.id).putExtra("extra_stream_id", one.streamId)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // The zap walks the portal's own channels (not a list an earlier player left).
        PlaybackState.channelList = null
        // Channel down moves from Channel One to Channel Two in the portal's channel order.
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN))
        // Channel Two plays on the link the portal makes for it.
        LiveTestSupport.waitFor { player.player?.currentMediaItem?.localConfiguration?.uri.toString().startsWith("${panel.base}/portal/stream/live/2.ts?token=") }
        PlaybackState.release(false)
    }

    @Test
    fun anUnknownDeviceIsRefused() = runBlocking {
        // A MAC missing from macs.txt, so the portal should refuse every request.
        val playlist = portal("00:1A:79:99:99:99")
        val repository = ContentRepository(ChannelHelper.createApiClient(app, playlist))
        try {
            repository.loadLibrary(false)
            fail("the portal let an unknown device in")
        } catch (refused: IOException) {
            // The cast fails the test if the refusal comes back as a plain IOException without the
            // status code.
            assertEquals(401, (refused as HttpStatusException).statusCode)
        }
    }
}
