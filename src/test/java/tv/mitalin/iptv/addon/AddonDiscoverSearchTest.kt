/*
 * Checks the repository's Discover listing, genre filter and paging against the stub's installed
 * catalogue. It also checks that back closes the search activity in Discover mode and that a typed
 * search fills its result rows. Each test installs the stub's catalogue afresh, and the stub is
 * closed after it.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.content.Intent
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
import tv.mitalin.iptv.addon.AddonStub.Companion.waitFor
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

/** Job 4: add-on search and Discover — catalogues by type and genre, paged; a search fills the result rows. */
@RunWith(RobolectricTestRunner::class)
class AddonDiscoverSearchTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var addon: AddonStub

    @Before
    fun startAddon() {
        addon = AddonStub().apply { writeCatalog() }
        runBlocking { AddonRepository(AddonStore(app)).installAddon(addon.manifestUrl) }
    }

    @After
    fun stopAddon() = addon.close()

    @Test
    fun discoverListsCataloguesAndFiltersByGenre() = runBlocking {
        val repository = AddonRepository(AddonStore(app))
        val catalogs = repository.discoverCatalogs()
        // The "top" movie catalogue declares the genres Drama and Comedy, in that order.
        val movies = catalogs.first { it.type == "movie" && it.catalogId == "top" }
        assertEquals(listOf("Drama", "Comedy"), movies.genres)

        // With no genre and a skip of 0, the first page holds both films.
        val all = repository.fetchDiscoverPage(movies, null, 0).orEmpty().map { it.name }
        assertEquals(setOf("First Film", "Funny Film"), all.toSet())
        // The Comedy filter leaves only the one comedy.
        val comedy = repository.fetchDiscoverPage(movies, "Comedy", 0).orEmpty().map { it.name }
        assertEquals(listOf("Funny Film"), comedy)
        // The next page skips what was fetched: nothing is left.
        assertTrue(repository.fetchDiscoverPage(movies, null, all.size).orEmpty().isEmpty())
    }

    @Test
    fun backLeavesDiscover() {
        // The extra opens the search activity in Discover mode.
        val intent = Intent(app, AddonSearchActivity::class.java).putExtra("extra_discover_mode", true)
        val activity = Robolectric.buildActivity(AddonSearchActivity::class.java, intent).setup().get()
        // Back goes through the dispatcher, as a system back press would.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchFillsTheMovieAndSeriesRows() {
        val intent = Intent(app, AddonSearchActivity::class.java)
        val activity = Robolectric.buildActivity(AddonSearchActivity::class.java, intent).setup().get()
        // "show" matches only The Show, so single() also fails if a movie row appears.
        activity.setSearchText("show")
        waitFor { activity.homeAdapter.rows.isNotEmpty() }
        val row = activity.homeAdapter.rows.single()
        assertEquals("search_series", row.key)
        assertEquals(listOf("The Show"), row.items.map { (it as app.addon.ui.CatalogItem).preview.name })
    }
}
