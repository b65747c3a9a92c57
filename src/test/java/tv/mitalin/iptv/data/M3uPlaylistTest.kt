/*
 * Checks that the playlist refresh worker turns an M3U list into stored groups, channels and a
 * guide URL, whether the list comes over HTTP from a local panel process or from a content URI.
 * Each test inserts a PlaylistEntity, builds the worker with hand-made WorkerParameters, and calls
 * doWork directly, so the worker's result comes back inside runBlocking. It then reads what the
 * worker left behind through CatalogueCache, ChannelCache, PlaylistSettingsStore and the
 * broadcasts recorded by Robolectric. The database instance is shared across tests, so it is
 * emptied before each one, and a fresh panel is started then and closed after.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.net.Uri
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker

/** Job 1: an M3U playlist, by URL and from a file, loaded into groups and channels, cached, with its guide URL. */
@RunWith(RobolectricTestRunner::class)
class M3uPlaylistTest {

    /**
     * The Robolectric application is the context for the database, the caches and the worker
     * alike, so all of them see the same state.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The same database instance outlives a single test, which is why startPanel clears every
     * table before anything is inserted.
     */
    private val db = AppDatabase.getInstance(app)
    /**
     * Assigned in startPanel before each test and closed in stopPanel; a test that closes it
     * early, as the first one does, leaves stopPanel to close it again.
     */
    private lateinit var panel: PanelStub

    @Before
    fun startPanel() {
        // Run on Dispatchers.IO so the clearing happens off the test's main thread, where Room
        // refuses such calls.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        panel = PanelStub()
        // One account, user:pass, is written; the URL test logs in with it, and the failing test
        // uses a different password.
        panel.write("users.txt", "user:pass\n")
        // The bracketed suffix becomes the channel's tvg id, and the folder becomes its group, as
        // the first test's assertions show.
        panel.write("live/News/Channel One [one.tv].ts", "one")
        panel.write("live/News/Channel Two.ts", "two")
        panel.write("live/Sport/Match Day [sport.tv].ts", "match")
    }

    @After
    fun stopPanel() = panel.close()

    /**
     * Builds worker parameters by hand, with a zero attempt count and generation, so the worker
     * can run without WorkManager scheduling it; the progress and foreground updaters return
     * futures that are already complete.
     */
    private fun params(input: Data): WorkerParameters {
        val executor = Executors.newSingleThreadExecutor()
        return WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
            ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
        )
    }

    /**
     * The playlist id goes in under the "playlist_id" key; doWork is awaited here, so the result
     * is the worker's final one and no retry is scheduled.
     */
    private suspend fun refresh(playlistId: Long): ListenableWorker.Result =
        PlaylistRefreshWorker(app, params(workDataOf("playlist_id" to playlistId))).doWork()

    private fun refreshBroadcasts(playlistId: Long) =
        shadowOf(app as android.app.Application).broadcastIntents.filter {
            // Intents with no playlist extra get -1 back, so they never count toward a real
            // playlist's broadcasts.
            it.action == "tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE" && it.getLongExtra("extra_playlist_id", -1L) == playlistId
        }

    @Test
    fun loadsAnM3uByUrlIntoGroupsAndChannelsWithItsGuide() = runBlocking {
        val url = "${panel.base}/get.php?username=user&password=pass&type=m3u_plus"
        // Type 1 with an empty username and password: the account travels inside the get.php query
        // of the URL.
        val id = db.playlistDao().insert(PlaylistEntity(label = "Panel", serverUrl = url, username = "", password = "", type = 1))

        assertEquals(ListenableWorker.Result.success(), refresh(id))
        // The screens waiting on this playlist hear that its refresh is done.
        assertTrue(refreshBroadcasts(id).single().getBooleanExtra("extra_is_final", false))

        val playlist = db.playlistDao().getById(id)!!
        // The guide the M3U header names becomes the playlist's guide.
        assertEquals("${panel.base}/xmltv.php?username=user&password=pass", playlist.epgUrl)
        // Groups in first-seen order, each id being its name.
        assertEquals(listOf("News", "Sport"), CatalogueCache(app).getCategories(id)!!.map { it.categoryName })

        // Channel Two has no bracketed suffix, so its tvgId is the empty string rather than null.
        val channels = ChannelCache(app).getChannels(playlist)
        assertEquals(listOf("Channel One", "Channel Two", "Match Day"), channels.map { it.name })
        assertEquals(listOf("one.tv", "", "sport.tv"), channels.map { it.tvgId })
        // The stream link is built by the panel's own scheme, with the account and the first
        // channel's number 1, not the folder path the file was written under.
        assertEquals("${panel.base}/live/user/pass/1.ts", channels[0].streamUrl)
        assertEquals(listOf("Channel One", "Channel Two"), ChannelCache(app).getCategoryChannels(playlist, "News")!!.map { it.name })
        // The list is cached on disk: the panel going away does not lose it.
        panel.close()
        ChannelCache(app).removePlaylist(id)
        assertEquals(3, ChannelCache(app).getChannels(playlist).size)
        // A successful refresh leaves the status "Updated", while a failed one stores "Failed: "
        // followed by the reason, as the last test shows.
        assertEquals("Updated", PlaylistSettingsStore(app).getSettings(id).lastRefreshStatusText)
    }

    @Test
    fun loadsAnM3uFromAFile() = runBlocking {
        // The header names two guides separated by a comma; the first becomes epgUrl and the rest
        // go to additionalEpgUrls. The trailing line has no EXTINF before it, so only two channels
        // result.
        val m3u = """
            #EXTM3U url-tvg="http://guide.example/a.xml,http://guide.example/b.xml"
            #EXTINF:-1 tvg-id="a.tv" group-title="Films" catchup="default" catchup-days="3",Film One
            http://streams.example/a.ts
            #EXTINF:-1,No Group
            http://streams.example/b.ts
            not a stream line
        """.trimIndent()
        val uri = Uri.parse("content://tv.mitalin.iptv.test/list.m3u")
        // Robolectric's content resolver serves these bytes for the URI, standing in for a file
        // the user picked.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(m3u.toByteArray()))
        // Type 2 with the content URI kept as serverUrl, the form used for a file playlist here.
        val id = db.playlistDao().insert(PlaylistEntity(label = "File", serverUrl = uri.toString(), username = "", password = "", type = 2))

        assertEquals(ListenableWorker.Result.success(), refresh(id))

        val playlist = db.playlistDao().getById(id)!!
        assertEquals("http://guide.example/a.xml", playlist.epgUrl)
        assertEquals(listOf("http://guide.example/b.xml"), PlaylistSettingsStore(app).getSettings(id).additionalEpgUrls)
        val channels = ChannelCache(app).getChannels(playlist)
        assertEquals(listOf("Film One", "No Group"), channels.map { it.name })
        // An entry with no group-title lands in the "Uncategorised" group.
        assertEquals(listOf("Films", "Uncategorised"), channels.map { it.categoryId })
        // catchup="default" with catchup-days="3" gives tvArchive 1 and a duration of 3; the entry
        // without them gets 0.
        assertEquals(listOf(1, 0), channels.map { it.tvArchive })
        assertEquals(3, channels[0].tvArchiveDuration)
    }

    @Test
    fun anUnreachablePlaylistFailsForGoodAndKeepsNothing() = runBlocking {
        val id = db.playlistDao().insert(
            PlaylistEntity(label = "Gone", serverUrl = "${panel.base}/get.php?username=user&password=wrong", username = "", password = "", type = 1)
        )
        // failure() rather than retry(), so WorkManager would not try this refresh again.
        assertEquals(ListenableWorker.Result.failure(), refresh(id))
        // The attempt is reported as the final one, so the pages end their "Updating" mark.
        assertTrue(refreshBroadcasts(id).single().getBooleanExtra("extra_is_final", false))
        // No channel list is cached under the combined key for a playlist that never loaded.
        assertTrue(CatalogueCache(app).getChannels("all_m3u_channels", id) == null)
        assertEquals("Failed: Playlist returned HTTP 401", PlaylistSettingsStore(app).getSettings(id).lastRefreshStatusText)
    }
}
