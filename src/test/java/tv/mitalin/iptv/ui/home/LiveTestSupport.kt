package tv.mitalin.iptv.ui.home

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker

/**
 * The live-TV tests' playlist: an Xtream-style panel (stubs/PanelServer.java) with two groups,
 * added and refreshed the way the app adds a playlist, plus a guide with a programme airing now
 * and the next one on "one.tv".
 */
object LiveTestSupport {
    const val NOW_TITLE = "Morning News"
    const val NEXT_TITLE = "Weather Hour"

    /**
     * Robolectric gives each test a new Application, but process-wide singletons keep the first one
     * they were handed, with its files: the view-model factory (HomeViewModel would read an earlier
     * test's catalogue), the channel cache and the phone remote's discovery manager. Forgets them,
     * so this test's Application is used.
     */
    fun forgetEarlierApp() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ChannelCache::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        app.remote.DiscoveryManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun fillPanel(panel: PanelStub) {
        val inAYear = System.currentTimeMillis() / 1000L + 365 * 86_400L
        panel.write("users.txt", "user:pass:$inAYear\n")
        panel.write("live/News/Channel One [one.tv].ts", "live one")
        panel.write("live/News/Channel Two [two.tv].ts", "live two")
        panel.write("live/Kids/Cartoons [kids.tv].ts", "live kids")
    }

    /** Adds the panel as an Xtream playlist and reads its channels; returns the playlist id. */
    fun addPlaylist(app: Context, panel: PanelStub): Long = runBlocking {
        val db = AppDatabase.getInstance(app)
        val id = db.playlistDao().insert(PlaylistEntity(label = "Panel", serverUrl = panel.base, username = "user", password = "pass", type = 0))
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf("playlist_id" to id), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
            ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
        )
        assertEquals(ListenableWorker.Result.success(), PlaylistRefreshWorker(app, params).doWork())
        id
    }

    /** The programme airing now on one.tv (started 10 minutes ago) and the one after it. */
    fun addGuide(app: Context) = runBlocking {
        val now = System.currentTimeMillis() / 1000L
        AppDatabase.getInstance(app).epgDao().insertAll(
            listOf(
                EpgProgrammeEntity(channelTvgId = "one.tv", title = NOW_TITLE, description = "", startUnix = now - 600, endUnix = now + 1800),
                EpgProgrammeEntity(channelTvgId = "one.tv", title = NEXT_TITLE, description = "", startUnix = now + 1800, endUnix = now + 5400),
            )
        )
    }

    /** Runs the main looper (and lets IO work finish) until [done] holds, for up to 20 s. */
    fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(50)
        }
    }
}
