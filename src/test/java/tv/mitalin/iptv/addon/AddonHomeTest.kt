package tv.mitalin.iptv.addon

import android.content.Context
import app.tracking.TraktActivitiesState
import app.tracking.TraktSyncCache
import app.addon.ui.AddonsBrowseHandler
import app.addon.ui.CatalogItem
import app.addon.ui.NextUpEpisode
import app.addon.ui.ResumeItem
import app.addon.ui.SeeAllCategory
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
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.addon.AddonStub.Companion.waitFor
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Job 1: the add-on home — catalogue rows with a see-all card, continue watching with the next
 * episode of a show, a collection folder row, and the category grid behind see-all and a folder.
 */
@RunWith(RobolectricTestRunner::class)
class AddonHomeTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)
    private lateinit var addon: AddonStub

    @Before
    fun prepare() {
        addon = AddonStub().apply {
            writeCatalog()
            // 22 more films, so "Top Movies" holds 24 titles: 20 cards and a see-all card.
            for (n in 10..31) {
                write("metas/movie/tt00001$n.json", """{"id":"tt00001$n","type":"movie","name":"Film $n"}""")
            }
        }
        runBlocking { AddonRepository(AddonStore(app)).installAddon(addon.manifestUrl) }
        // No rows remembered from an earlier test are shown while these load.
        AddonsBrowseActivity.rowCacheByProfile.clear()
        val now = System.currentTimeMillis() / 1000L
        runBlocking(Dispatchers.IO) {
            db.clearAllTables()
            // A film stopped at 10% and the first episode of the show watched to the end.
            db.resumeDao().upsert(ResumePlaybackEntity(
                contentId = addonContentId("movie", "tt0000001"), title = "First Film",
                positionMs = 600_000L, durationMs = 6_000_000L, updatedAtUnix = now,
                streamUrl = "${addon.base}/files/film.mp4", addonType = "movie", addonId = "tt0000001"
            ))
            db.resumeDao().upsert(ResumePlaybackEntity(
                contentId = addonContentId("series", "tt0000002:1:1"), title = "The Show",
                positionMs = 2_900_000L, durationMs = 3_000_000L, updatedAtUnix = now - 60,
                streamUrl = "${addon.base}/files/pilot.mp4", addonType = "series", addonId = "tt0000002:1:1",
                season = 1, episodeNum = 1
            ))
        }
        AddonCollectionsStore(app).setForProfile("Default", listOf(
            AddonCollection(
                id = "picks", title = "Picks", pinToTop = true,
                folders = listOf(AddonCollectionFolder(
                    id = "comedy", title = "Comedy",
                    catalogSources = listOf(AddonCollectionCatalogSource("org.test.test.catalog", "movie", "top", "Comedy"))
                ))
            )
        ))
    }

    @After
    fun stopAddon() = addon.close()

    @Test
    fun homeShowsRowsContinueWatchingNextUpFoldersAndCategoryGrid() {
        val activity = Robolectric.buildActivity(AddonsBrowseActivity::class.java).setup().get()
        // Row titles carry the catalogue type ("Name - Movies") by default.
        waitFor { activity.homeAdapter.rows.any { it.title == "Top Movies - Movies" } }

        // The catalogue row: the first 20 titles, then the see-all card for all 24.
        val movies = activity.homeAdapter.rows.first { it.title == "Top Movies - Movies" }
        assertEquals(20, movies.items.count { it is CatalogItem })
        val seeAll = movies.items.last() as SeeAllCategory
        assertEquals(24, seeAll.totalCount)

        // The pinned collection comes first, one card per folder.
        val picks = activity.homeAdapter.rows.first { it.key == "collection_picks" }
        assertEquals(listOf("Comedy"), picks.items.map { it.title })

        // Continue watching holds the film and, once resolved, the show's next episode.
        waitFor {
            activity.homeAdapter.rows.firstOrNull { it.key == "continue_watching" }
                ?.items?.any { it is NextUpEpisode } == true
        }
        val resume = activity.homeAdapter.rows.first { it.key == "continue_watching" }.items
        assertEquals("First Film", (resume.first { it is ResumeItem } as ResumeItem).entity.title)
        val next = resume.first { it is NextUpEpisode } as NextUpEpisode
        assertEquals("tt0000002", next.seriesId)
        assertEquals(1 to 2, next.season to next.episode)
        assertEquals("Second", next.episodeTitle)

        // See all opens the category grid with the whole catalogue.
        AddonsBrowseHandler(activity, 13).invoke(seeAll)
        assertTrue(activity.categoryOpen)
        assertEquals(24, activity.categoryGridAdapter.items.size)
        activity.closeCategoryGrid()

        // The folder resolves its catalogue source (the comedies) into the grid.
        AddonsBrowseHandler(activity, 13).invoke(picks.items.single())
        waitFor { activity.categoryGridAdapter.items.isNotEmpty() }
        assertEquals(listOf("Funny Film"), activity.categoryGridAdapter.items.map { it.preview.name })
    }

    @Test
    fun anEpisodePlayedToItsEndGivesItsNextOne() {
        runBlocking(Dispatchers.IO) {
            db.resumeDao().upsert(ResumePlaybackEntity(
                contentId = addonContentId("series", "tt0000002:1:1"), title = "The Show",
                positionMs = 3_000_000L, durationMs = 3_000_000L, updatedAtUnix = System.currentTimeMillis() / 1000L,
                streamUrl = "${addon.base}/files/pilot.mp4", addonType = "series", addonId = "tt0000002:1:1",
                season = 1, episodeNum = 1
            ))
        }
        val activity = Robolectric.buildActivity(AddonsBrowseActivity::class.java).setup().get()
        waitFor {
            activity.homeAdapter.rows.firstOrNull { it.key == "continue_watching" }
                ?.items?.any { it is NextUpEpisode && it.episode == 2 } == true
        }
    }

    @Test
    fun aResumeRowWithoutItsAddonIdOpensTheTitleOfItsContentId() {
        // A row saved without its addon id: the title's id is the content id after "addon_movie_".
        runBlocking(Dispatchers.IO) {
            db.resumeDao().upsert(ResumePlaybackEntity(
                contentId = addonContentId("movie", "tt0000001"), title = "First Film",
                positionMs = 600_000L, durationMs = 6_000_000L, updatedAtUnix = System.currentTimeMillis() / 1000L,
                streamUrl = "${addon.base}/files/film.mp4", addonType = "movie"
            ))
        }
        val activity = Robolectric.buildActivity(AddonsBrowseActivity::class.java).setup().get()
        waitFor {
            activity.homeAdapter.rows.firstOrNull { it.key == "continue_watching" }
                ?.items?.any { it is ResumeItem } == true
        }
        val film = activity.homeAdapter.rows.first { it.key == "continue_watching" }.items.first { it is ResumeItem }
        assertEquals("movie:tt0000001", AddonsBrowseActivity.keyForItem(film))
        AddonsBrowseHandler(activity, 13).invoke(film)
        assertEquals("tt0000001", shadowOf(activity).nextStartedActivity.getStringExtra("extra_addon_id"))
    }

    @Test
    fun aShowTraktKnowsOnlyByItsTmdbIdGivesItsNextEpisode() {
        // Trakt's history holds the show by its imdb id and another show known only by its tmdb
        // id; no show has both ids.
        addon.write("metas/series/tmdb:555.json",
            """{"id":"tmdb:555","type":"series","name":"Other Show","videos":[
                 {"id":"tmdb:555:1:1","title":"Opening","season":1,"episode":1,"released":"2001-01-01T00:00:00.000Z"},
                 {"id":"tmdb:555:1:2","title":"Follow-up","season":1,"episode":2,"released":"2001-01-08T00:00:00.000Z"}]}""")
        val now = System.currentTimeMillis() / 1000L
        TraktSyncCache.saveState(app, "Default", emptyMap(), emptyMap(),
            mapOf("tt0000002" to mapOf(1 to mapOf(1 to now - 120))), mapOf(555 to mapOf(1 to mapOf(1 to now - 60))),
            emptyMap(), emptySet(), emptySet(), emptyList(), emptyList(), TraktActivitiesState(), 0L, 0L)
        try {
            val activity = Robolectric.buildActivity(AddonsBrowseActivity::class.java).setup().get()
            waitFor {
                activity.homeAdapter.rows.firstOrNull { it.key == "continue_watching" }
                    ?.items?.any { it is NextUpEpisode && it.seriesId == "tmdb:555" && it.episode == 2 } == true
            }
        } finally {
            TraktSyncCache.saveState(app, "Default", emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(),
                emptySet(), emptySet(), emptyList(), emptyList(), TraktActivitiesState(), 0L, 0L)
        }
    }
}
