/*
 * Exercises the Room DAOs for favourites, channel history, resume points, my list and the guide on
 * the shared AppDatabase instance. Each test writes rows and reads them back through the DAOs' own
 * queries. The expected lists pin down ordering rules: favourites newest first by addedAtUnix,
 * history by lastWatchedUnix, a 50-row history cap, series resume clean-up, guide reconcile change
 * counts, and a sports search that looks at descriptions.
 */
package tv.mitalin.iptv.data.db

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: favourites, channel history, resume points and "my list" are kept in the database. */
@RunWith(RobolectricTestRunner::class)
class LibraryTablesTest {

    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun empty() {
        // The instance is shared across tests, so clearing it here keeps one test's rows out of
        // the next.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    /**
     * uniqueId has the form "<playlist>-<stream>", so stream 7 becomes "1-7".
     */
    private fun favourite(streamId: Int, addedAt: Long) = FavouriteEntity(
        uniqueId = "1-$streamId", playlistId = 1L, streamId = streamId, name = "Channel $streamId",
        logoUrl = null, categoryId = "news", addedAtUnix = addedAt, tvgId = "c$streamId.tv"
    )

    @Test
    fun keepsFavouritesHistoryResumeAndMyList() = runBlocking {
        val favourites = db.favouriteDao()
        favourites.insert(favourite(7, 100L))
        favourites.insertAll(listOf(favourite(8, 200L), favourite(9, 300L)))
        assertTrue(favourites.isFavourite("1-8"))
        // Newest first; a saved order rewrites that order.
        assertEquals(listOf("1-9", "1-8", "1-7"), favourites.observeAllSnapshot().map { it.uniqueId })
        // The new value, 400, is above the newest existing value, 300, so "1-7" moves to the
        // front.
        favourites.updateOrder("1-7", 400L)
        assertEquals("1-7", favourites.observeAllSnapshot().first().uniqueId)
        favourites.deleteByUniqueId("1-8")
        assertFalse(favourites.isFavourite("1-8"))
        // The order of allStreamIds is not asserted, so it is sorted before comparing.
        assertEquals(listOf(7, 9), favourites.allStreamIds().sorted())

        val history = db.channelHistoryDao()
        history.upsert(ChannelHistoryEntity("1-7", 1L, 7, "Seven", null, "news", lastWatchedUnix = 10L))
        history.upsert(ChannelHistoryEntity("1-9", 1L, 9, "Nine", null, "news", lastWatchedUnix = 20L))
        // Watching a channel again replaces its row.
        history.upsert(ChannelHistoryEntity("1-7", 1L, 7, "Seven", null, "news", lastWatchedUnix = 30L))
        // "1-7" now has 30, which is above 20, so it leads; getPrevious("1-7") returns "1-9", the
        // other recent entry.
        assertEquals(listOf("1-7", "1-9"), history.getRecent().map { it.uniqueId })
        assertEquals("1-9", history.getPrevious("1-7")?.uniqueId)

        val resume = db.resumeDao()
        // A film row has season null, while a series row carries season 1 and episode 2.
        resume.upsert(ResumePlaybackEntity("vod_42", "Film", positionMs = 60_000L, durationMs = 600_000L, updatedAtUnix = 5L, season = null))
        resume.upsert(ResumePlaybackEntity("series_3_1_2", "Show", positionMs = 1_000L, durationMs = 2_000L, updatedAtUnix = 6L, season = 1, episodeNum = 2))
        assertEquals(60_000L, resume.getResumePoint("vod_42")?.positionMs)
        assertEquals(1, resume.getResumePoint("series_3_1_2")?.season)
        // The prefix matches the start of contentId, so only the series row is returned.
        assertEquals(listOf("series_3_1_2"), resume.getAllByPrefix("series_").map { it.contentId })
        resume.deleteByContentId("vod_42")
        assertNull(resume.getResumePoint("vod_42"))

        val myList = db.myListDao()
        myList.upsert(MyListEntity("vod_42", "Film", "movie", 42, 1L, null, 1L))
        assertTrue(myList.contains("vod_42"))
        myList.deleteByContentId("vod_42")
        assertFalse(myList.contains("vod_42"))
        assertTrue(myList.getAll().isEmpty())
    }

    @Test
    fun historyKeepsTheFiftyLatest() = runBlocking {
        val history = db.channelHistoryDao()
        // lastWatchedUnix equals i, so "1-55" is the newest row and "1-1" to "1-5" are the oldest.
        for (i in 1..55) history.upsert(ChannelHistoryEntity("1-$i", 1L, i, "C$i", null, "g", lastWatchedUnix = i.toLong()))
        // Pruning keeps the 50 newest rows, which drops exactly "1-1" to "1-5".
        history.pruneToLimit()
        assertEquals(50, history.count())
        assertNull(history.get("1-5"))
        assertEquals("1-55", history.getRecent().first().uniqueId)
    }

    @Test
    fun otherUnfinishedEpisodesOfASeriesAreDropped() = runBlocking {
        val resume = db.resumeDao()
        resume.upsertAll(
            listOf(
                ResumePlaybackEntity("addon_series_tt1:1:1", "E1", 100L, 1_000L, 1L),
                ResumePlaybackEntity("addon_series_tt1:1:2", "E2", 950L, 1_000L, 2L),
                ResumePlaybackEntity("addon_series_tt1:1:3", "E3", 10L, 1_000L, 3L),
                ResumePlaybackEntity("addon_series_tt12:1:1", "Other show", 10L, 1_000L, 4L),
            )
        )
        // The prefix ends in ":", so "addon_series_tt12:1:1" does not start with it and is left
        // alone.
        resume.deleteOtherUnfinishedForSeries("addon_series_tt1:", "addon_series_tt1:1:3")
        // E1 was unfinished and goes; E2 is past 90 % and E3 is the one kept; the other series stays.
        assertEquals(
            listOf("addon_series_tt12:1:1", "addon_series_tt1:1:3", "addon_series_tt1:1:2"),
            resume.getAll().map { it.contentId }
        )
    }

    @Test
    fun guideReconcileInsertsUpdatesAndDeletes() = runBlocking {
        val dao = db.epgDao()
        val now = 1_000_000L
        dao.insertAll(
            listOf(
                EpgProgrammeEntity(channelTvgId = "a", title = "Kept", description = "", startUnix = now, endUnix = now + 100),
                EpgProgrammeEntity(channelTvgId = "a", title = "Old title", description = "", startUnix = now + 100, endUnix = now + 200),
                EpgProgrammeEntity(channelTvgId = "a", title = "Dropped", description = "", startUnix = now + 200, endUnix = now + 300),
            )
        )
        // The retitled row counts as one update, the dropped row as one delete and the added row
        // as one insert, 3 in all; the unchanged "Kept" row adds nothing.
        val changes = dao.reconcileChannel(
            "a",
            listOf(
                EpgProgrammeEntity(channelTvgId = "a", title = "Kept", description = "", startUnix = now, endUnix = now + 100),
                EpgProgrammeEntity(channelTvgId = "a", title = "New title", description = "", startUnix = now + 100, endUnix = now + 200),
                EpgProgrammeEntity(channelTvgId = "a", title = "Added", description = "", startUnix = now + 300, endUnix = now + 400),
            ),
            now
        )
        assertEquals(3, changes)
        // The window from now to now + 400 returns the rows in start order.
        assertEquals(listOf("Kept", "New title", "Added"), dao.getTimelineWindow("a", now, now + 400).map { it.title })
    }

    @Test
    fun sportsCandidatesTakeADescriptionTermOutsideTheChunk() = runBlocking {
        val dao = db.epgDao()
        dao.insertAll(listOf(EpgProgrammeEntity(channelTvgId = "s", title = "Live Football", description = "Arsenal v Chelsea", startUnix = 5_000L, endUnix = 6_000L)))
        // Only the description holds the lower-case search term, not the title, and the programme
        // is still returned.
        val found = dao.sportsMatchCandidates(listOf("s"), "arsenal", "", "", "", 0L, 10_000L, 1_000L, 2_000L, "Derby", "Arsenal", 0L)
        assertEquals(listOf("Live Football"), found.map { it.title })
    }
}
