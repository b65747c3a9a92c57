/*
 * Checks XtreamClient and playlist refresh against a local panel built from files. users.txt holds
 * user:password:expiry lines, and the folder paths give categories, names and tvg ids. The main
 * test authenticates, stores a PlaylistEntity, and runs PlaylistRefreshWorker directly with
 * hand-built WorkerParameters. It then reads categories and streams back from CatalogueCache and
 * ChannelCache and fetches each built URL to confirm it serves the right file. The database is
 * emptied before each test, so single() finds exactly one item.
 */
package tv.mitalin.iptv.data

import android.content.Context
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker

/** Job 2: log in to an Xtream-style panel, load its live, VOD and series categories and streams, build stream and guide URLs. */
@RunWith(RobolectricTestRunner::class)
class XtreamPanelTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)
    private lateinit var panel: PanelStub

    @Before
    fun startPanel() {
        // Dispatchers.IO keeps the table wipe off the main thread, where Room does not allow it.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        panel = PanelStub()
        // An expiry a year ahead keeps "user" active, while "old" expired at Unix second 1000 and
        // must be refused.
        val inAYear = System.currentTimeMillis() / 1000L + 365 * 86_400L
        panel.write("users.txt", "user:pass:$inAYear\nold:pass:1000\n")
        // The folder becomes the category and the bracketed part becomes the tvg id, as the
        // assertions on "News" and "one.tv" show.
        panel.write("live/News/Channel One [one.tv].ts", "live one")
        panel.write("movie/Action/Film A.mp4", "film a")
        // The .txt beside the film supplies the plot that getVodInfo returns.
        panel.write("movie/Action/Film A.txt", "A film.")
        // The SxxEyy tokens give season and episode, so these three files make seasons 1 and 2.
        panel.write("series/Drama/The Show/S01E01 Pilot.mkv", "pilot")
        panel.write("series/Drama/The Show/S01E02 Second.mkv", "second")
        panel.write("series/Drama/The Show/S02E01 Return.mkv", "return")
        panel.write("xmltv.xml", """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="one.tv"><display-name>One</display-name></channel></tv>""")
    }

    @After
    fun stopPanel() = panel.close()

    private fun params(playlistId: Long): WorkerParameters {
        // One single-thread executor serves as both the background executor and the task executor.
        val executor = Executors.newSingleThreadExecutor()
        // The input data carries playlist_id for the worker to read. There are no tags, and the
        // run attempt and generation are 0. Both updaters complete at once, so progress and
        // foreground calls have no effect.
        return WorkerParameters(
            UUID.randomUUID(), workDataOf("playlist_id" to playlistId), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
            ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
        )
    }

    @Test
    fun logsInAndLoadsTheCatalogueWithStreamAndGuideUrls() = runBlocking {
        val client = XtreamClient(panel.base, "user", "pass")
        val summary = client.authenticate(true, true)
        assertEquals("Active", summary.status)
        // The counts are one live channel, one VOD category and one series category.
        assertEquals(1, summary.channelCount)
        assertEquals(1, summary.vodCategoriesCount)
        assertEquals(1, summary.seriesCategoriesCount)
        assertTrue(summary.expDate.isNotBlank())

        // Stored and refreshed the way the app adds an Xtream playlist.
        val id = db.playlistDao().insert(PlaylistEntity(label = "Panel", serverUrl = panel.base, username = "user", password = "pass", type = 0))
        // Calling doWork directly runs the refresh inside this coroutine, without WorkManager
        // scheduling it.
        assertEquals(ListenableWorker.Result.success(), PlaylistRefreshWorker(app, params(id)).doWork())
        val playlist = db.playlistDao().getById(id)!!
        val cache = CatalogueCache(app)

        assertEquals(listOf("News"), cache.getCategories(id)!!.map { it.categoryName })
        val live = ChannelCache(app).getChannels(playlist).single()
        assertEquals("Channel One", live.name)
        assertEquals("one.tv", live.tvgId)
        // The URL has the form base/live/user/pass/<stream id>.ts, and the panel gave the only
        // channel id 1.
        assertEquals("${panel.base}/live/user/pass/1.ts", live.streamUrl)
        assertEquals("live one", URL(live.streamUrl).readText())

        assertEquals(listOf("Action"), cache.getVodCategories(id)!!.map { it.categoryName })
        val film = cache.loadVodStreams(id)!!.single()
        assertEquals("Film A", film.name)
        assertEquals("mp4", film.containerExtension)
        // The container extension comes from the file suffix, mp4 here, and is part of the built
        // movie URL.
        assertEquals("film a", URL(client.buildMovieStreamUrl(film.vodId, film.containerExtension)).readText())
        assertEquals("A film.", client.getVodInfo(film.vodId)!!.plot)

        assertEquals(listOf("Drama"), cache.getSeriesCategories(id)!!.map { it.categoryName })
        val show = cache.loadSeries(id)!!.single()
        assertEquals("The Show", show.name)
        val bundle = client.getSeriesInfo(show.seriesId)
        assertEquals(listOf(1, 2), bundle.seasons.map { it.seasonNumber })
        // The sort key is season × 100 + episode, so S01E01 = 101, S01E02 = 102 and S02E01 = 201.
        assertEquals(listOf("Pilot", "Second", "Return"), bundle.episodes.sortedBy { it.season * 100 + it.episodeNum }.map { it.title })
        val second = bundle.episodes.single { it.title == "Second" }
        assertEquals("second", URL(client.buildSeriesEpisodeUrl(second.episodeId, second.containerExtension)).readText())

        val guideUrl = client.buildXmltvUrl()
        // The credentials travel in the query string of the guide URL.
        assertEquals("${panel.base}/xmltv.php?username=user&password=pass", guideUrl)
        assertTrue(URL(guideUrl).readText().contains("one.tv"))
    }

    @Test
    fun aWrongPasswordOrAnExpiredAccountIsRefused() = runBlocking {
        // A wrong password and an expired account are refused with the same message.
        for ((user, password) in listOf("user" to "wrong", "old" to "pass")) {
            try {
                XtreamClient(panel.base, user, password).authenticate(true, true)
                fail("$user was let in")
            } catch (refused: XtreamClient.XtreamException) {
                assertEquals("Authentication failed: invalid username or password.", refused.message)
            }
        }
    }

    @Test
    fun anUnreachablePanelGivesAnEmptySummary() = runBlocking {
        // Opening and closing a socket on port 0 yields a free port that no server is listening
        // on.
        val unused = java.net.ServerSocket(0).use { it.localPort }
        val summary = XtreamClient("http://127.0.0.1:$unused", "user", "pass").authenticate(true, true)
        // An unreachable panel throws nothing and returns blank status and date with zero counts.
        assertEquals(AccountSummary("", "", 0, false, 0, 0, 0), summary)
    }
}
