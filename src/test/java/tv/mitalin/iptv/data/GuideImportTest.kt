/*
 * Serves a gzip XMLTV guide from an in-process HttpServer on a free loopback port and runs
 * EpgSyncWorker.doWork directly with hand-built WorkerParameters. The results are then read back
 * through the EPG dao. Programme times are laid out around now, in Unix seconds, so that current,
 * upcoming and long-ended programmes fall on either side of the import cut-off. The import test
 * goes on to run EpgMaintenanceWorker with one past day kept and then a ManualEpgClear, in that
 * order, over the same rows. The second test points the playlist at a path the server does not
 * serve.
 */
package tv.mitalin.iptv.data

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import androidx.work.workDataOf
import com.google.common.util.concurrent.Futures
import com.sun.net.httpserver.HttpServer
import app.kotlin.SupportUtils
import epg.sync.ManualEpgClear
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream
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
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.EpgMaintenanceWorker
import tv.mitalin.iptv.data.worker.EpgSyncWorker

/** Job 4: an XMLTV guide (gzip) is imported into the database, old programmes expire, and a clear empties it. */
@RunWith(RobolectricTestRunner::class)
class GuideImportTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * One database instance for the test class; its tables are cleared before each test.
     */
    private val db = AppDatabase.getInstance(app)
    private lateinit var server: HttpServer
    /**
     * Unix seconds taken when the test instance is made; every programme time and query window
     * below uses this value.
     */
    private val now = System.currentTimeMillis() / 1000L
    /**
     * XMLTV time in UTC: for example, second 0 of the epoch formats as 19700101000000 +0000.
     */
    private val format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)

    private fun time(unix: Long) = format.format(Instant.ofEpochSecond(unix))

    private fun programme(channel: String, start: Long, stop: Long, title: String) =
        "<programme start=\"${time(start)}\" stop=\"${time(stop)}\" channel=\"$channel\"><title>$title</title><desc>About $title</desc></programme>"

    @Before
    fun serveGuide() {
        // Room refuses the main thread for this call.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // No login screen is open here (one left by an earlier test would hold the sync back).
        SupportUtils.initialized = false
        // A guide sync queued by an earlier test (saving a playlist queues one) holds the sync lock a while.
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms for up to 20 seconds and stops early once neither the block flag nor
        // the sync scope's gate is held; after the deadline the test goes on anyway.
        while ((EpgSyncWorker.isSyncBlocked() || EpgSyncWorker.syncScope.gate.isLocked) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Morning News spans now−1800 to now+1800; Long Gone ended eleven days ago, at now−950,400
        // s.
        val guide = """<?xml version="1.0" encoding="UTF-8"?><tv>
            <channel id="one.tv"><display-name>One</display-name><icon src="/logos/one.png"/></channel>
            <channel id="two.tv"><display-name>Two</display-name></channel>
            ${programme("one.tv", now - 1800, now + 1800, "Morning News")}
            ${programme("one.tv", now + 1800, now + 5400, "Weather")}
            ${programme("two.tv", now - 600, now + 3000, "Film")}
            ${programme("two.tv", now - 12 * 86_400, now - 11 * 86_400, "Long Gone")}
            </tv>""".toByteArray(Charsets.UTF_8)
        // The guide is compressed once, and every request gets the same bytes with their exact
        // length.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(guide) } }.toByteArray()
        // Port 0 lets the OS pick a free port, which the tests read back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only this path has a handler; any other path, such as missing.xml, gets the server's
        // 404.
        server.createContext("/guide.xml.gz") { exchange ->
            exchange.sendResponseHeaders(200, gzipped.size.toLong())
            exchange.responseBody.use { it.write(gzipped) }
        }
        server.start()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun params(input: Data): WorkerParameters {
        // One single-thread executor backs both the worker's executor and its task executor.
        val executor = Executors.newSingleThreadExecutor()
        // Progress and foreground updates complete at once with null, so the worker never waits on
        // them.
        return WorkerParameters(
            UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> Futures.immediateFuture(null) },
            ForegroundUpdater { _, _, _ -> Futures.immediateFuture(null) },
        )
    }

    @Test
    fun importsExpiresAndClearsTheGuide() = runBlocking {
        val guideUrl = "http://127.0.0.1:${server.address.port}/guide.xml.gz"
        val playlistId = db.playlistDao().insert(
            PlaylistEntity(label = "Home", serverUrl = "http://127.0.0.1/list.m3u", username = "", password = "", type = 1, epgUrl = guideUrl)
        )

        // doWork runs on the test's coroutine; playlist_id names the playlist whose guide URL is
        // fetched.
        val result = EpgSyncWorker(app, params(workDataOf("playlist_id" to playlistId, "manual" to true))).doWork()
        assertEquals(ListenableWorker.Result.success(), result)

        val dao = db.epgDao()
        // A window of one day either side of now holds both one.tv programmes, in start order.
        val one = dao.getTimelineWindow("one.tv", now - 86_400, now + 86_400)
        assertEquals(listOf("Morning News", "Weather"), one.map { it.title })
        assertEquals("About Weather", one[1].description)
        // Film runs from now−600 to now+3000, so it is the programme airing at now.
        assertEquals("Film", dao.getNowProgramme("two.tv", now)?.title)
        // A programme that ended before the days kept is not imported.
        assertTrue(dao.getTimelineWindow("two.tv", now - 13 * 86_400, now - 10 * 86_400).isEmpty())
        // The channel's icon is kept as its logo, resolved against the guide's address.
        assertEquals(
            "http://127.0.0.1:${server.address.port}/logos/one.png",
            dao.channelLogos(listOf("one.tv")).single().logoUrl
        )
        // The shadow application records broadcasts, and the completion action must be among them.
        assertTrue(shadowOf(app as android.app.Application).broadcastIntents.any { it.action == "tv.mitalin.iptv.action.EPG_SYNC_COMPLETE" })
        // The import time is kept where the EPG settings page reads it.
        assertTrue(PlaylistSettingsStore(app).getSettings(playlistId).lastEpgSyncUnix >= now)

        // Expiry: with one day kept, a programme that ended two days ago goes, the others stay.
        EpgSettingsStore(app).setPastDaysToKeep(1)
        // Old ended two days ago, before the single day now kept; it goes straight into the dao,
        // so the import cut-off never sees it.
        dao.insertAll(listOf(EpgProgrammeEntity(channelTvgId = "one.tv", title = "Old", description = "", startUnix = now - 3 * 86_400, endUnix = now - 2 * 86_400)))
        // runMaintenance takes 0L and a check that always answers false.
        val maintenance = EpgMaintenanceWorker(app, params(Data.EMPTY)).runMaintenance(0L) { false }
        assertEquals(ListenableWorker.Result.success(), maintenance)
        assertTrue(dao.getTimelineWindow("one.tv", now - 4 * 86_400, now - 86_400).isEmpty())
        // Three rows remain after maintenance: Morning News, Weather and Film.
        assertEquals(3, dao.countAll())

        // Clearing empties the guide and its channel sources.
        ManualEpgClear(app).invoke()
        assertEquals(0, dao.countAll())
        // The channel logo table is emptied along with the programmes.
        assertTrue(dao.channelLogos(listOf("one.tv")).isEmpty())
        assertEquals("EPG cleared manually", app.getSharedPreferences("epg_settings_prefs", 0).getString("last_update_status", null))
    }

    @Test
    fun unreachableGuideFailsWithoutImport() = runBlocking {
        val playlistId = db.playlistDao().insert(
            PlaylistEntity(label = "Home", serverUrl = "http://127.0.0.1/list.m3u", username = "", password = "", type = 1,
                epgUrl = "http://127.0.0.1:${server.address.port}/missing.xml")
        )
        val result = EpgSyncWorker(app, params(workDataOf("playlist_id" to playlistId, "manual" to true))).doWork()
        // The only playlist failed, so the run asks to be retried.
        assertEquals(ListenableWorker.Result.retry(), result)
        // Nothing was imported, and the saved status begins with "EPG update failed".
        assertEquals(0, db.epgDao().countAll())
        val status = app.getSharedPreferences("epg_settings_prefs", 0).getString("last_update_status", "")
        assertTrue(status, status!!.startsWith("EPG update failed"))
    }
}
