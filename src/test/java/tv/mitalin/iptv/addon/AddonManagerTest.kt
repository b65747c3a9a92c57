package tv.mitalin.iptv.addon

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: manage add-ons — install by URL, refresh, reorder, enable, remove (the manager's repository calls). */
@RunWith(RobolectricTestRunner::class)
class AddonManagerTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var first: AddonStub
    private lateinit var second: AddonStub

    @Before
    fun startAddons() {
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

        assertEquals("First Catalog", repository.installAddon(first.manifestUrl)?.name)
        assertEquals("Second Catalog", repository.installAddon(second.manifestUrl)?.name)
        val firstKey = store.matchKey(first.manifestUrl)
        val secondKey = store.matchKey(second.manifestUrl)
        // A new add-on goes to the top of the list.
        assertEquals(listOf(secondKey, firstKey), store.installedUrls().map { store.matchKey(it) })
        val (secondUrl, firstUrl) = store.installedUrls()

        // Reorder: the first add-on moves back above the second.
        assertTrue(repository.moveAddon(firstUrl, true))
        assertEquals(listOf(firstKey, secondKey), store.installedUrls().map { store.matchKey(it) })

        // Disable: the add-on stays installed but leaves the enabled list.
        repository.setAddonEnabled(firstUrl, false)
        assertFalse(store.isEnabled(firstUrl))
        val enabled = repository.installedAddons(includeDisabled = false).map { store.matchKey(it.url) }
        assertEquals(listOf(secondKey), enabled)
        repository.setAddonEnabled(firstUrl, true)
        assertTrue(store.isEnabled(firstUrl))

        // Refresh fetches every manifest again.
        first.writeManifest("First Catalog v2")
        repository.refreshAddons()
        assertEquals("First Catalog v2", store.cachedManifest(firstUrl)?.name)

        // Remove.
        assertTrue(repository.removeAddon(firstUrl))
        assertEquals(listOf(secondKey), store.installedUrls().map { store.matchKey(it) })
    }

    @Test
    fun anAddressThatDoesNotAnswerIsNotInstalled() = runBlocking {
        val store = AddonStore(app)
        val repository = AddonRepository(store)
        val deadPort = first.port
        first.close()
        assertNull(repository.installAddon("http://127.0.0.1:$deadPort/manifest.json"))
        assertTrue(store.installedUrls().isEmpty())
    }
}
