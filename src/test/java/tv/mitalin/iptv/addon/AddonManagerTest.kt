/*
 * Drives AddonRepository against two AddonStub servers, each a separate loopback process with its
 * own catalogue name, so the add-on lifecycle runs over real HTTP. Each test builds its own
 * AddonStore and repository over the Robolectric application, installs add-ons by manifest URL,
 * then checks the store's ordered URL list. URLs are compared through matchKey rather than as raw
 * strings. The last test also opens AddonsBrowseActivity and pumps the main looper with waitFor
 * until the add-on's rows appear, then until they are gone. Both stubs start before each test and
 * close after it.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.addon.AddonStub.Companion.waitFor
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/** Job 6: manage add-ons — install by URL, refresh, reorder, enable, remove (the manager's repository calls). */
@RunWith(RobolectricTestRunner::class)
class AddonManagerTest {

    /**
     * Every AddonStore and repository in these tests is built over this same application context.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var first: AddonStub
    private lateinit var second: AddonStub

    @Before
    fun startAddons() {
        // The two catalogue names differ so the install results can be told apart by the manifest
        // name that installAddon returns.
        first = AddonStub().apply { writeCatalog("First Catalog") }
        second = AddonStub().apply { writeCatalog("Second Catalog") }
    }

    @After
    fun stopAddons() {
        first.close()
        second.close()
    }

    @Test
    fun installRefreshReorderEnableAndRemove() = runBlocking {
        val store = AddonStore(app)
        val repository = AddonRepository(store)

        // installAddon fetches the manifest over HTTP and returns it, or null when the address
        // does not answer, as the second test shows.
        assertEquals("First Catalog", repository.installAddon(first.manifestUrl)?.name)
        assertEquals("Second Catalog", repository.installAddon(second.manifestUrl)?.name)
        // Stored URLs are compared through matchKey, so the checks do not depend on how the store
        // spells a stored URL.
        val firstKey = store.matchKey(first.manifestUrl)
        val secondKey = store.matchKey(second.manifestUrl)
        // A new add-on goes to the top of the list.
        assertEquals(listOf(secondKey, firstKey), store.installedUrls().map { store.matchKey(it) })
        // The URLs are destructured in the current order, second on top, and these stored forms
        // are what the later calls are given.
        val (secondUrl, firstUrl) = store.installedUrls()

        // Reorder: the first add-on moves back above the second.
        assertTrue(repository.moveAddon(firstUrl, true))
        assertEquals(listOf(firstKey, secondKey), store.installedUrls().map { store.matchKey(it) })

        // Disable: the add-on stays installed but leaves the enabled list.
        repository.setAddonEnabled(firstUrl, false)
        assertFalse(store.isEnabled(firstUrl))
        // includeDisabled = false drops the disabled first add-on, leaving only second's key.
        val enabled = repository.installedAddons(includeDisabled = false).map { store.matchKey(it.url) }
        assertEquals(listOf(secondKey), enabled)
        // The add-on is enabled again so the refresh and remove steps below start from an enabled
        // entry.
        repository.setAddonEnabled(firstUrl, true)
        assertTrue(store.isEnabled(firstUrl))

        // Refresh fetches every manifest again.
        first.writeManifest("First Catalog v2")
        repository.refreshAddons()
        // The add-on is looked up by its stored URL, not by position, because order is not what
        // this step checks.
        assertEquals("First Catalog v2", repository.installedAddons().first { it.url == firstUrl }.manifest?.name)

        // Remove.
        assertTrue(repository.removeAddon(firstUrl))
        assertEquals(listOf(secondKey), store.installedUrls().map { store.matchKey(it) })
    }

    @Test
    fun anAddressThatDoesNotAnswerIsNotInstalled() = runBlocking {
        val store = AddonStore(app)
        val repository = AddonRepository(store)
        // The port is read before closing, so the address below points at a port with no server
        // behind it.
        val deadPort = first.port
        first.close()
        assertNull(repository.installAddon("http://127.0.0.1:$deadPort/manifest.json"))
        // A failed install leaves the store empty; no entry is kept for a manifest that never
        // loaded.
        assertTrue(store.installedUrls().isEmpty())
    }

    @Test
    fun aRemovedAddonsRowsLeaveTheHome() {
        val store = AddonStore(app).apply { defaultsSeeded = true }
        // The clear runs on an IO dispatcher because Room refuses the main thread for it.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        runBlocking { AddonRepository(store).installAddon(first.manifestUrl) }
        val home = Robolectric.buildActivity(AddonsBrowseActivity::class.java).setup()
        // The home loads off the main thread; waitFor idles the looper until a row titled "Top
        // Movies - Movies", from the stub's movie catalogue, shows.
        waitFor { home.get().homeAdapter.rows.any { it.title == "Top Movies - Movies" } }

        // Removed in Manage add-ons; back on the home its rows go with the add-on.
        home.pause()
        // The stored URL is found by matching keys with the stub's manifest URL, as in the first
        // test.
        runBlocking { AddonRepository(store).removeAddon(store.installedUrls().first { store.matchKey(it) == store.matchKey(first.manifestUrl) }) }
        home.resume()
        // A visible empty state and no rows mean the removed add-on's catalogue rows went with it.
        waitFor { home.get().emptyState.visibility == View.VISIBLE }
        assertTrue(home.get().homeAdapter.rows.isEmpty())
    }
}
