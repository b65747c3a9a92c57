/*
 * Robolectric tests that build SettingsHubActivity, drive its rows by key through navViewsByKey,
 * and check the page it shows (currentPage) and what the row wrote to its settings stores. Every
 * test starts from open(), which runs the activity to resumed and then drains the main looper.
 * click() asserts the row exists, clicks it and drains again, so assertions read state after any
 * work the click posted. Work that finishes on other threads (a refresh, list loads, PIN checks)
 * is awaited with waitFor instead. Tests that need a known set of playlists clear every database
 * table first.
 */
package tv.mitalin.iptv.ui.settings

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.settings.SettingsTab
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

/** Job 1: the settings hub's sections open from its main page and their rows act. */
@RunWith(RobolectricTestRunner::class)
class SettingsHubActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test: runCatching lets a test go on when WorkManager.initialize throws
     * because an instance already exists in this process. Every test then starts on a paid
     * account, so the PRO sections open unless a test clears the entitlement itself.
     */
    @Before
    fun paidAccountWithCloudSyncOff() {
        // The hub watches the guide sync in WorkManager; it is set up here when the manifest's
        // start-up provider has not done it already (Robolectric creates providers only on use).
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
        // No PIN unlock is left over from another test.
        IptvSettings.lastWriteMillis = 0L
        IptvSettings.lastRefreshMillis = 0L
    }

    /**
     * Waits a fixed amount rather than for a condition: five rounds each move the main looper
     * clock on by 50 ms (250 ms in all) and sleep 10 ms, so results posted from background threads
     * can arrive.
     */
    private fun idle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Polls done for up to 30 s of wall time, moving the looper 100 ms per round. On a timeout it
     * returns without failing, so each caller asserts afterwards. The final idle() runs any tasks
     * that the last state change posted.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then lets its first page
     * build.
     */
    private fun open(): SettingsHubActivity =
        Robolectric.buildActivity(SettingsHubActivity::class.java).setup().get().also { idle() }

    /**
     * Rows are found by key, not by text, so the keys used below must match those the hub
     * registers for the current page.
     */
    private fun click(hub: SettingsHubActivity, key: String) {
        val row = hub.navViewsByKey[key]
        assertNotNull("row $key is on the page", row)
        row!!.performClick()
        idle()
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text exactly, or
     * null if none does.
     */
    private fun textOf(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) textOf(root.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun eachSectionOfTheMainPageOpensItsPageAndBackReturns() {
        val hub = open()
        assertEquals(SettingsTab.MAIN, hub.currentPage)
        val sections = listOf(
            "general" to SettingsTab.GENERAL,
            "profiles" to SettingsTab.PROFILES,
            "playlists" to SettingsTab.PLAYLISTS,
            "custom_groups" to SettingsTab.CUSTOM_GROUPS,
            "epg" to SettingsTab.EPG,
            "appearance" to SettingsTab.APPEARANCE,
            "playback" to SettingsTab.PLAYBACK,
            "remote" to SettingsTab.REMOTE,
            "parental" to SettingsTab.PARENTAL,
            "other" to SettingsTab.OTHER,
            "account" to SettingsTab.ACCOUNT,
            "about" to SettingsTab.ABOUT,
        )
        // Each section is opened from MAIN and goBack() returns there before the next key, so
        // every click starts from the main page.
        for ((key, page) in sections) {
            click(hub, key)
            assertEquals("row $key", page, hub.currentPage)
            hub.goBack()
            idle()
            assertEquals("back from $key", SettingsTab.MAIN, hub.currentPage)
        }
    }

    @Test
    fun aToggleRowStoresItsSetting() {
        val hub = open()
        click(hub, "playback")
        // Comparing with the value read before the click keeps the test valid whatever the stored
        // default is.
        val before = hub.prefsManager.isResumeLastChannelOnOpen()
        click(hub, "playback:resume_on_reopen")
        assertEquals(!before, hub.prefsManager.isResumeLastChannelOnOpen())
    }

    @Test
    fun theGuidesStoreDescriptionsSwitchStoresItsSetting() {
        val hub = open()
        click(hub, "epg")
        // Read with the same default of true before and after the click, so an unset key still
        // compares consistently.
        val before = hub.epgSettings.prefs.getBoolean("store_descriptions", true)
        click(hub, "epg:store")
        // The switch changes the setting in place and does not leave the EPG page.
        assertEquals(SettingsTab.EPG, hub.currentPage)
        assertEquals(!before, hub.epgSettings.prefs.getBoolean("store_descriptions", true))
    }

    @Test
    fun resumeOnReopenIsRefusedWhileAddonsOpenOnLaunch() {
        // The addons-on-launch flag is set before the hub opens, so the playback row sees it.
        tv.mitalin.iptv.addon.AddonStore(context).launchToAddons = true
        val hub = open()
        click(hub, "playback")
        click(hub, "playback:resume_on_reopen")
        // The refused toggle leaves the setting off and replaces the page with a MESSAGE page that
        // carries the explanation below.
        assertFalse(hub.prefsManager.isResumeLastChannelOnOpen())
        assertEquals(SettingsTab.MESSAGE, hub.currentPage)
        assertNotNull(textOf(hub.pageContainer, "Please disable 'Open Addons on launch' in Addons settings before enabling 'Resume last channel on reopen'."))
    }

    @Test
    fun settingsReopenOnTheSectionLeftLast() {
        val hub = open()
        hub.navViewsByKey["appearance"]!!.requestFocus()
        click(hub, "appearance")
        hub.goBack()
        idle()
        hub.finish()
        val again = open()
        // A new hub still opens on MAIN, but focus lands on the row of the section that was left
        // last.
        assertEquals(SettingsTab.MAIN, again.currentPage)
        assertTrue(again.navViewsByKey["appearance"]!!.isFocused)
    }

    @Test
    fun aPlaylistRefreshShowsItsStatusPerSection() {
        val uri = android.net.Uri.parse("content://tv.mitalin.iptv.test/status.m3u")
        // The shadow content resolver serves a one-channel M3U for this URI, which the type-2
        // playlist reads.
        shadowOf(context.contentResolver).registerInputStream(uri, java.io.ByteArrayInputStream("#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://streams.example/a.ts\n".toByteArray()))
        val playlist = runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(context).clearAllTables()
            val id = AppDatabase.getInstance(context).playlistDao().insert(PlaylistEntity(label = "File", serverUrl = uri.toString(), username = "", password = "", type = 2))
            // The refresh is called directly inside runBlocking, so its stored status is already
            // in place before the hub opens.
            tv.mitalin.iptv.data.worker.PlaylistRefreshWorker.refresh(context, id, true, true)
            AppDatabase.getInstance(context).playlistDao().getById(id)!!
        }
        val hub = open()
        hub.showPlaylistDetail(playlist, null)
        idle()
        // The subtitle shows one overall line and then one line per section; for this playlist
        // Movies and Series read Disabled.
        assertEquals("Updated\nLive · Updated\nMovies · Disabled\nSeries · Disabled", hub.detailSubtitleView!!.text.toString())
    }

    @Test
    fun aRefusedRefreshEndsOnThePageWithItsFailure() {
        // WorkManager keeps the first Application it was handed; it is set up again for this test's,
        // whose settings page receives the refresh's broadcast.
        listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build())
        // The panel knows no account, so it refuses the playlist's login.
        val panel = PanelStub()
        val playlist = runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(context).clearAllTables()
            val dao = AppDatabase.getInstance(context).playlistDao()
            dao.getById(dao.insert(PlaylistEntity(label = "Panel", serverUrl = panel.base, username = "user", password = "changed", type = 0)))!!
        }
        val hub = open()
        hub.showPlaylistDetail(playlist, null)
        idle()
        // The update row's key has the form detail:<playlist id>:update.
        click(hub, "detail:${playlist.id}:update")
        // The refresh runs on WorkManager's executor, so the test polls until the subtitle reports
        // the failure.
        waitFor { hub.detailSubtitleView!!.text.startsWith("Failed") }
        panel.close()
        // The failed login shows as the overall line and also as each of the three section lines.
        assertEquals(
            "Failed: Authentication failed: invalid username or password.\nLive · Update failed\nMovies · Update failed\nSeries · Update failed",
            hub.detailSubtitleView!!.text.toString(),
        )
    }

    @Test
    fun removeConfirmedTakesTheEpgSourceOffThePlaylist() {
        val playlist = runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(context).clearAllTables()
            val dao = AppDatabase.getInstance(context).playlistDao()
            dao.getById(dao.insert(PlaylistEntity(label = "Panel", serverUrl = "http://panel", username = "u", password = "p", type = 0)))!!
        }
        val registry = EpgSourceRegistry.get(context)
        val source = registry.addOrUpdateSource("Guide", "http://guide.example/epg.xml")
        // The playlist starts with this one guide source selected, so the picker has a row to
        // remove.
        registry.setPlaylistSelections(playlist.id, listOf(source), false, true)
        val hub = open()
        SettingsHubActivity.openEpgSourcePicker(playlist, hub)
        // The picker loads its rows asynchronously; the source's row key is epgsrc:<source id>.
        waitFor { hub.navViewsByKey["epgsrc:$source"] != null }
        click(hub, "epgsrc:$source")
        click(hub, "epgsource:remove")
        click(hub, "confirm:yes")
        // Once removal is confirmed, the playlist has no guide sources left.
        assertEquals(emptyList<String>(), registry.getSourcesForPlaylist(playlist.id).map { it.id })
    }

    @Test
    fun withoutTheEntitlementProRowsOfferPremiumInsteadOfOpening() {
        EntitlementManager(context).clearEntitlement()
        val hub = open()
        click(hub, "parental")
        // Without the entitlement a PRO row offers premium and the page stays MAIN.
        assertEquals(SettingsTab.MAIN, hub.currentPage)
        click(hub, "profiles")
        assertEquals(SettingsTab.MAIN, hub.currentPage)
        // Sections without the PRO mark still open.
        click(hub, "about")
        assertEquals(SettingsTab.ABOUT, hub.currentPage)
    }

    @Test
    fun aPlaylistPickedForTheStartupGroupOpensItsGroups_andAGroupIsStored() {
        val id = runBlocking(Dispatchers.IO) {
            // The database outlives a test class: only this test's playlist is offered.
            AppDatabase.getInstance(context).clearAllTables()
            AppDatabase.getInstance(context).playlistDao().insert(PlaylistEntity(label = "Panel", serverUrl = "http://panel", username = "u", password = "p", type = 0))
        }
        // One cached category with id "7" named "News" becomes the single group listed for the
        // playlist.
        CatalogueCache(context).saveCategories(id, listOf(Category("7", "News")))
        val hub = open()
        click(hub, "general")
        click(hub, "general:startup_group")
        waitFor { textOf(hub.pageContainer, "Panel") != null }
        (textOf(hub.pageContainer, "Panel")!!.parent as View).performClick()
        waitFor { textOf(hub.pageContainer, "News") != null }
        (textOf(hub.pageContainer, "News")!!.parent as View).performClick()
        idle()
        // The startup group is stored as PL_CAT_<playlist id>_<category id>; for playlist 1 and
        // category 7 that is PL_CAT_1_7.
        assertEquals("PL_CAT_${id}_7", hub.prefsManager.getStartupLiveGroup())
    }

    @Test
    fun aPlaylistTickedForACustomGroupKeepsItsInactiveAssignedPlaylist() {
        val dao = AppDatabase.getInstance(context).playlistDao()
        val (home, holiday, spare) = runBlocking(Dispatchers.IO) {
            AppDatabase.getInstance(context).clearAllTables()
            listOf(
                dao.insert(PlaylistEntity(label = "Home", serverUrl = "http://panel", username = "u", password = "p", type = 0)),
                dao.insert(PlaylistEntity(label = "Holiday", serverUrl = "http://holiday", username = "u", password = "p", type = 0, isActive = false)),
                dao.insert(PlaylistEntity(label = "Spare", serverUrl = "http://spare", username = "u", password = "p", type = 0)),
            )
        }
        val groups = GroupSettingsStore(context)
        // The group starts with two assigned playlists, Home and the inactive Holiday.
        val group = groups.createGroup(home, "Picks", assignedPlaylistIds = listOf(home, holiday))
        val hub = open()
        // The hub loads its playlist list asynchronously; all three, the inactive one included,
        // must be in before the detail opens.
        waitFor { hub.playlists.size == 3 }
        SettingsHubActivity.showCustomGroupDetail(hub, home, group, null)
        idle()
        click(hub, "cg:assigned")
        (textOf(hub.pageContainer, "Spare")!!.parent as View).performClick()
        idle()
        // Ticking Spare adds to the assignment: Holiday stays even though it is inactive.
        assertEquals(setOf(home, holiday, spare), groups.getSettings(group, home).assignedPlaylistIds!!.toSet())
    }

    @Test
    fun aFirstPinIsSetFromParentalControls() {
        val hub = open()
        click(hub, "parental")
        click(hub, "parental:set_pin")
        (hub.navViewsByKey["input:value"] as TextView).text = "1234"
        click(hub, "input:save")
        // The PIN is saved off the main thread, so the test waits for the store to report it.
        waitFor { ParentalPinStore(context).hasPin() }
        assertTrue(ParentalPinStore(context).verifyPin("1234", false))
    }

    @Test
    fun parentalControlsStayBehindTheFamilyPin() {
        ParentalPinStore(context).setPin("1234")
        val hub = open()
        click(hub, "parental")
        // The PIN dialog is up and the page is still the main one.
        assertEquals(SettingsTab.MAIN, hub.currentPage)
        // The latest dialog shown is the PIN pad; its digit keys are found by their text inside
        // its decor view.
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        val keys = dialog.window!!.decorView
        // A wrong PIN keeps the section closed.
        for (digit in listOf("9", "9", "9", "9")) textOf(keys, digit)!!.performClick()
        // The check of the entered digits completes asynchronously, so the test waits for the
        // error text to appear.
        waitFor { textOf(keys, "Incorrect PIN, try again") != null }
        assertNotNull(textOf(keys, "Incorrect PIN, try again"))
        assertTrue(dialog.isShowing)
        assertEquals(SettingsTab.MAIN, hub.currentPage)
        // The right one opens it.
        for (digit in listOf("1", "2", "3", "4")) textOf(keys, digit)!!.performClick()
        // The correct four digits open the section and dismiss the dialog.
        waitFor { hub.currentPage == SettingsTab.PARENTAL }
        assertEquals(SettingsTab.PARENTAL, hub.currentPage)
        assertFalse(dialog.isShowing)
    }
}
