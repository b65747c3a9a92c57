/*
 * Seeds two library rows straight into the DAO, a film added at 100 and a show at 200, then drives
 * the library activity over them. One test checks that the type filter keeps only the chosen type
 * and that a click opens the detail activity with the title's type and id. The other checks that a
 * sort mode written to the "addon_library_view" preferences is applied by the next activity
 * instance. That test clears the preferences at its end so that later tests start from the default
 * sort.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.addon.AddonStub.Companion.waitFor
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

/** Job 5: the add-on library — saved titles in a grid, filtered by type, opening their detail. */
@RunWith(RobolectricTestRunner::class)
class AddonLibraryTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val db = AppDatabase.getInstance(app)

    @Before
    fun saveTitles() = runBlocking(Dispatchers.IO) {
        db.clearAllTables()
        val dao = db.addonLibraryDao()
        // The addedAtUnix values, 100 for the film and 200 for the show, fix the order of the
        // default newest-first sort.
        dao.upsert(AddonLibraryEntity(addonContentId("movie", "tt0000001"), "movie", "tt0000001", "First Film",
            genres = "Drama", year = "2001", addedAtUnix = 100L))
        dao.upsert(AddonLibraryEntity(addonContentId("series", "tt0000002"), "series", "tt0000002", "The Show",
            genres = "Drama", year = "2001", addedAtUnix = 200L))
    }

    @Test
    fun libraryListsFiltersAndOpensTitles() {
        val activity = Robolectric.buildActivity(AddonLibraryActivity::class.java).setup().get()
        // The library loads asynchronously, so the test waits until both titles are bound.
        waitFor { activity.adapter.items.size == 2 }

        // Each filter call leaves only the titles of that type: the film for "movie", then the
        // show for "series".
        activity.setFilter("movie", true)
        assertEquals(listOf("tt0000001"), activity.adapter.items.map { it.id })
        activity.setFilter("series", true)
        assertEquals(listOf("tt0000002"), activity.adapter.items.map { it.id })

        // After the series filter, item 0 is the show, so the started detail must carry tt0000002
        // and "series".
        activity.adapter.clickListener(activity.adapter.items[0])
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(AddonDetailActivity::class.java.name, detail.component?.className)
        assertEquals("tt0000002", detail.getStringExtra("extra_addon_id"))
        assertEquals("series", detail.getStringExtra("extra_addon_type"))
    }

    @Test
    fun chosenSortIsKeptForTheNextVisit() {
        // Newest first by default: the show was added last.
        val first = Robolectric.buildActivity(AddonLibraryActivity::class.java).setup().get()
        waitFor { first.adapter.items.size == 2 }
        // Newest first puts the show (200) before the film (100).
        assertEquals(listOf("tt0000002", "tt0000001"), first.adapter.items.map { it.id })

        // The sort dialog stores its choice (index 1 = oldest first) in the view prefs.
        val prefs = app.getSharedPreferences("addon_library_view", Context.MODE_PRIVATE)
        // Index 1 stands for oldest first, so the next instance lists the film (100) before the
        // show (200).
        AddonLibraryActivity.saveSortMode(prefs, 1)
        val next = Robolectric.buildActivity(AddonLibraryActivity::class.java).setup().get()
        waitFor { next.adapter.items.size == 2 }
        assertEquals(listOf("tt0000001", "tt0000002"), next.adapter.items.map { it.id })
        // Clearing the preferences keeps this sort mode from carrying into later tests.
        prefs.edit().clear().apply()
    }
}
