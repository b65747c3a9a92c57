/*
 * Drives the VOD screens against a playlist served by PanelStub. setUp writes an account line, one
 * movie and four episodes across two series groups, adds and refreshes the playlist, and keeps its
 * id. Each test follows a real path between screens: it reads the intent started by one activity
 * from its Robolectric shadow and builds the next activity from it, so every screen gets the
 * extras the previous one set. openSeriesPage repeats the path from group list to poster to series
 * page for the season, focus, playback and progress tests. VodSearchActivity is opened with the
 * playlist id, queried through setQuery, and read back from homeAdapter rows titled by section.
 */
package tv.mitalin.iptv.ui.vod

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import app.addon.ui.CatalogItem
import app.vod.ShowItem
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
import org.robolectric.shadows.ShadowWindowManagerGlobal
import org.robolectric.util.ReflectionHelpers
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Job (panel VOD, continued): the Series section lists a refreshed playlist's series by group,
 * opens a series and keeps it in My List; the VOD search finds the playlist's movie and series.
 */
@RunWith(RobolectricTestRunner::class)
class PanelSeriesAndSearchTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    /**
     * Set by setUp from addPlaylist; stays 0 until then.
     */
    private var playlistId = 0L

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        // Every table is emptied, so My List and the resume rows start empty in each test.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        // Reports the leanback feature, so the screens run as they would on a TV.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        // An expiry one year ahead, in seconds: now / 1000 + 365 × 86,400, which adds 31,536,000
        // s.
        val inAYear = System.currentTimeMillis() / 1000L + 365 * 86_400L
        // One account line, user:pass:expiry; the stream URLs in the other tests carry the same
        // user and pass.
        panel.write("users.txt", "user:pass:$inAYear\n")
        panel.write("movie/Action/Big Heist.mp4", "movie one")
        // Long Road gets season 1 with episodes 1 and 3 and season 2 with episode 1; Comedy holds
        // a single series.
        panel.write("series/Drama/Long Road/S01E01 Start.mp4", "episode one")
        panel.write("series/Drama/Long Road/S01E03 Third.mp4", "episode four")
        panel.write("series/Drama/Long Road/S02E01 Return.mp4", "episode three")
        panel.write("series/Comedy/Funny Days/S01E01 Pilot.mp4", "episode two")
        // Added and refreshed as the app does, so its movies and series are in the catalogue.
        playlistId = LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() = panel.close()

    @Test
    fun seriesSection_listsGroups_opensASeries_andKeepsItInMyList() {
        val browse = Robolectric.buildActivity(SeriesBrowseActivity::class.java).setup().get()
        // Category names are trimmed before comparing, so padded names still match.
        LiveTestSupport.waitFor { browse.categoryAdapter.categories.any { it.categoryName.trim() == "Drama" } }
        // My List always comes first, ahead of the playlist's groups.
        assertEquals("My List", browse.categoryAdapter.categories.first().categoryName)

        // A clicked group shows its series; a clicked poster opens the series page.
        browse.categoryAdapter.onExitToRight(browse.categoryAdapter.categories.first { it.categoryName.trim() == "Drama" })
        LiveTestSupport.waitFor { browse.posterAdapter.items.isNotEmpty() }
        // single() fails if the Drama group shows anything other than exactly one series.
        val show = browse.posterAdapter.items.single() as ShowItem
        assertEquals("Long Road", show.series.name)
        browse.posterAdapter.onItemClick(show)
        // The click has started the series page; the -1L default makes a missing playlist extra
        // fail the check.
        val detailIntent = shadowOf(browse).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, detailIntent.component!!.className)
        assertEquals(playlistId, detailIntent.getLongExtra("extra_playlist_id", -1L))

        // The series page keeps it in My List, and the My List group shows it.
        val detail = Robolectric.buildActivity(SeriesDetailActivity::class.java, detailIntent).setup().get()
        // Waits for the series and its playlist to load before the button is used.
        LiveTestSupport.waitFor { detail.series != null && detail.playlist != null }
        detail.buttonMyList.performClick()
        LiveTestSupport.waitFor { detail.inLibrary }
        // Reopens the first category, My List, which must now list the series.
        browse.categoryAdapter.onExitToRight(browse.categoryAdapter.categories.first())
        LiveTestSupport.waitFor { browse.posterAdapter.items.any { (it as? ShowItem)?.series?.name == "Long Road" } }
    }

    @Test
    fun seriesPage_aClickedSeasonTab_listsThatSeasonsEpisodes() {
        val detail = openSeriesPage()
        // Position 1 is the second season tab, which is season 2.
        LiveTestSupport.waitFor { detail.recyclerSeasons.findViewHolderForAdapterPosition(1) != null }
        // The second tab is season 2: its click shows that season's one episode.
        detail.recyclerSeasons.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Season 2 has one episode, so the seasons listed are exactly [2].
        LiveTestSupport.waitFor { detail.episodeAdapter.episodes.map { it.season } == listOf(2) }
    }

    @Test
    fun seriesPage_downFromTheSeasonTab_focusesTheFirstEpisode_andUpReturns() {
        // A TV without touch mode: the D-pad moves the focus.
        ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java, "setInTouchMode",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        // Touch mode was switched off before the activity was built.
        val detail = openSeriesPage()
        // Waits until the first episode row exists, so the D-pad has a target to move to.
        LiveTestSupport.waitFor { detail.recyclerEpisodes.findViewHolderForAdapterPosition(0) != null }
        val tab = detail.recyclerSeasons.findViewHolderForAdapterPosition(0)!!.itemView
        tab.requestFocus()
        // Down, pressed and released on the tab, leaves the focus on the first episode.
        val window = detail.window.decorView
        // Both the press and the release go to the decor view, as a real key would.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue("the first episode has the focus", detail.recyclerEpisodes.findViewHolderForAdapterPosition(0)!!.itemView.isFocused)
        // Up on the episode is its own: back to the tab.
        assertTrue(window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
        // The up press was handled (dispatchKeyEvent returned true) and the focus is back on the
        // tab.
        assertTrue(tab.isFocused)
    }

    @Test
    fun seriesPage_aClickedEpisodePlays_checkedAsItsSeries() {
        val detail = openSeriesPage()
        // Season 1 lists E01 and then E03, so position 1 is S01E03.
        LiveTestSupport.waitFor { detail.recyclerEpisodes.findViewHolderForAdapterPosition(1) != null }
        // Episode 3 of series 2: the access check looks the series up, not a series 3 the listing lacks.
        detail.recyclerEpisodes.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val player = Robolectric.buildActivity(AddonPlayerActivity::class.java, shadowOf(detail).nextStartedActivity).setup().get()
        // Waits for the player to report background playback allowed before reading its content
        // id.
        LiveTestSupport.waitFor { player.backgroundPlaybackAllowed }
        // series_2_1_3 means series 2, season 1, episode 3.
        assertEquals("series_2_1_3", player.intent.getStringExtra("extra_addon_player_content_id"))
    }

    @Test
    fun seriesPage_takesNoProgressOfASeriesWhoseIdStartsWithItsOwn() {
        // Long Road is series 2: series 21's finished first episode is not its own, its own S2E1 is.
        runBlocking(Dispatchers.IO) {
            // Three resume rows, each at 95,000 of 100,000: two use keys for series 21, and one
            // uses the key for series 2, season 2, episode 1.
            val dao = AppDatabase.getInstance(app).resumeDao()
            dao.upsert(ResumePlaybackEntity("series_21_1_1", "Other", 95_000L, 100_000L, 1L, season = 1, episodeNum = 1))
            dao.upsert(ResumePlaybackEntity("vod_series_${playlistId}_21:1:1", "Other", 95_000L, 100_000L, 1L, season = 1, episodeNum = 1))
            dao.upsert(ResumePlaybackEntity("vod_series_${playlistId}_2:2:1", "Long Road", 95_000L, 100_000L, 1L, season = 2, episodeNum = 1))
        }
        val detail = openSeriesPage()
        LiveTestSupport.waitFor { detail.recyclerEpisodes.findViewHolderForAdapterPosition(0) != null }
        // Only "2_2_1" is true: the series 21 rows are not taken as series 2's, even though "21"
        // starts with "2".
        assertEquals(mapOf("2_2_1" to true), detail.watchedState.filterValues { it })
    }

    /** Opens the Drama group's one series, Long Road, from its poster, as the Series section does. */
    private fun openSeriesPage(): SeriesDetailActivity {
        val browse = Robolectric.buildActivity(SeriesBrowseActivity::class.java).setup().get()
        LiveTestSupport.waitFor { browse.categoryAdapter.categories.any { it.categoryName.trim() == "Drama" } }
        browse.categoryAdapter.onExitToRight(browse.categoryAdapter.categories.first { it.categoryName.trim() == "Drama" })
        LiveTestSupport.waitFor { browse.posterAdapter.items.isNotEmpty() }
        // single() assumes the Drama group holds only Long Road.
        browse.posterAdapter.onItemClick(browse.posterAdapter.items.single())
        val detail = Robolectric.buildActivity(SeriesDetailActivity::class.java, shadowOf(browse).nextStartedActivity).setup().get()
        return detail
    }

    @Test
    fun vodSearch_findsTheMovieAndTheSeries_opensTheMovie() {
        // The extra picks the playlist that the search covers.
        val intent = Intent(app, VodSearchActivity::class.java).putExtra("vod_search_playlist_id", playlistId)
        val search = Robolectric.buildActivity(VodSearchActivity::class.java, intent).setup().get()
        // Waits until the screen reports TV mode before querying.
        LiveTestSupport.waitFor { search.tvMode }

        search.setQuery("heist")
        // Section titles are matched by prefix, so a title that carries a count still matches.
        LiveTestSupport.waitFor { search.homeAdapter.rows.any { it.title.startsWith("Movies") } }
        val movie = search.homeAdapter.rows.first { it.title.startsWith("Movies") }.items.single() as CatalogItem
        assertEquals("Big Heist", movie.preview.name)
        // Up from the results returns to the search bar's view that last had focus.
        search.recycler.requestFocus()
        search.clearIcon.isFocusable = true
        search.clearIcon.requestFocus()
        search.recycler.requestFocus()
        search.requestSearchFocus()
        // requestSearchFocus returns to that clear icon, not to the text field.
        assertTrue(search.clearIcon.isFocused)
        search.homeAdapter.onCardClicked(movie)
        val detail = shadowOf(search).nextStartedActivity
        assertEquals(VodDetailActivity::class.java.name, detail.component!!.className)
        // The detail intent carries the same playlist id the search was opened with.
        assertEquals(playlistId, detail.getLongExtra("extra_playlist_id", -1L))

        search.setQuery("long road")
        LiveTestSupport.waitFor { search.homeAdapter.rows.any { it.title.startsWith("Series") } }
        // single() checks that the query finds exactly one series.
        val series = search.homeAdapter.rows.first { it.title.startsWith("Series") }.items.single() as CatalogItem
        assertEquals("Long Road", series.preview.name)
    }

    @Test
    fun vodSearch_aDiscoverPosterOpensItsMovie() {
        val intent = Intent(app, VodSearchActivity::class.java).putExtra("vod_search_playlist_id", playlistId)
        val search = Robolectric.buildActivity(VodSearchActivity::class.java, intent).setup().get()
        // Waits until the discover grid, shown before any query, lists the movie.
        LiveTestSupport.waitFor { search.discoverSection?.gridAdapter?.items.orEmpty().any { it.preview.name == "Big Heist" } }
        val grid = search.discoverSection!!.gridAdapter
        // A click on the poster's preview starts the movie's detail screen.
        grid.onItemClick(grid.items.first { it.preview.name == "Big Heist" }.preview)
        assertEquals(VodDetailActivity::class.java.name, shadowOf(search).nextStartedActivity?.component?.className)
    }

    @Test
    fun vodSearch_upFromTheFirstRowOfResults_returnsToTheSearchField() {
        val intent = Intent(app, VodSearchActivity::class.java).putExtra("vod_search_playlist_id", playlistId)
        val search = Robolectric.buildActivity(VodSearchActivity::class.java, intent).setup().get()
        LiveTestSupport.waitFor { search.tvMode }
        search.setQuery("heist")
        LiveTestSupport.waitFor { search.homeAdapter.rows.any { it.title.startsWith("Movies") } }
        // Down from the search field moves focus into the results list.
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        LiveTestSupport.waitFor { search.recycler.hasFocus() }
        search.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // Up from the first row of results returns focus to the text field.
        LiveTestSupport.waitFor { search.searchInput.isFocused }
    }
}
