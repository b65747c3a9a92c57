package tv.mitalin.iptv.ui.organiser

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.epg.GuideTestViews
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * The channel organiser on the stand-in panel's playlist (groups News and Kids): reorder, hide,
 * rename, custom groups and favourites kept as a draft and saved (saving is behind the
 * entitlement check); locked parental categories left out; guide channels assigned by hand and by
 * auto-match from the playlist's XMLTV guide; a saved rename and order reach home's rows and the guide.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelOrganiserTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    private var playlistId = 0L

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        // Saving guide picks queues a guide refresh in WorkManager; it is set up here when the
        // manifest's start-up provider has not done it already (Robolectric creates providers only on use).
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        playlistId = LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() {
        panel.close()
    }

    private fun open(): ChannelOrganiserActivity {
        val organiser = Robolectric.buildActivity(ChannelOrganiserActivity::class.java).setup().get()
        LiveTestSupport.waitFor { organiser.organiserState != null && !organiser.loading }
        return organiser
    }

    private fun groupId(organiser: ChannelOrganiserActivity, name: String): String =
        organiser.organiserState!!.snapshot.categories.first { it.categoryName == name }.categoryId

    private fun streamId(organiser: ChannelOrganiserActivity, name: String): Int =
        organiser.organiserState!!.snapshot.channels.first { it.name == name }.streamId

    /** The shown row whose title is [title], scrolled into view as the user would. */
    private fun row(organiser: ChannelOrganiserActivity, title: String): View {
        fun find() = (0 until organiser.recycler.childCount).map { organiser.recycler.getChildAt(it) }
            .firstOrNull { GuideTestViews.texts(it).contains(title) }
        LiveTestSupport.waitFor {
            val index = organiser.adapter.data.indexOfFirst { it.rowTitle == title }
            if (index >= 0) organiser.recycler.scrollToPosition(index)
            find() != null
        }
        return find()!!
    }

    private fun clickDescribed(root: View, description: String) {
        fun find(view: View): View? {
            if (view.contentDescription?.toString() == description) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        checkNotNull(find(root)) { "nothing described '$description'" }.performClick()
        LiveTestSupport.waitFor { true }
    }

    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun clickInLatestDialog(text: String) {
        GuideTestViews.click(latestDialog().window!!.decorView, text)
        LiveTestSupport.waitFor { true }
    }

    private fun typeInLatestDialog(text: String) {
        fun find(view: View): EditText? {
            if (view is EditText) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        find(latestDialog().window!!.decorView)!!.setText(text)
    }

    @Test
    fun editsStayADraftUntilSaved_andSavingNeedsTheEntitlement() {
        // A locked parental category is left out of the organiser.
        val kidsGroup = groupId(open(), "Kids")
        ParentalPinStore(app).lockPrefs.edit().putStringSet("locked_categories", setOf(kidsGroup)).commit()
        val locked = open()
        assertTrue(locked.organiserState!!.snapshot.categories.none { it.categoryId == kidsGroup })
        ParentalPinStore(app).lockPrefs.edit().remove("locked_categories").commit()

        val organiser = open()
        val news = groupId(organiser, "News")
        clickDescribed(row(organiser, "Kids"), "Hide")
        assertTrue(organiser.organiserState!!.hasChanges())

        // Without an entitlement the save is refused and nothing is stored.
        GuideTestViews.click(organiser.window.decorView, "Save changes")
        LiveTestSupport.waitFor { !organiser.saving }
        assertTrue(GuideTestViews.texts(latestDialog()).contains("Channel management is unavailable on this profile."))
        assertFalse(PlaylistSettingsStore(app).isHiddenGroup(kidsGroup, playlistId))
        assertFalse(PlaylistSettingsStore(app).isHiddenGroup(news, playlistId))
    }

    @Test
    fun reorderHideRenameGroupsAndFavourites_areSaved() {
        TestEntitlement.grant(app)
        val organiser = open()
        val news = groupId(organiser, "News")
        val kids = groupId(organiser, "Kids")
        val one = streamId(organiser, "Channel One")

        // The panel lists Kids first; News moves above it, then Kids is hidden.
        assertEquals(listOf(kids, news), ChannelOrganiserActivity.resolveVisibleIds(organiser.organiserState, false, "__all__"))
        clickDescribed(row(organiser, "News"), "Move up News")
        assertEquals(listOf(news, kids), ChannelOrganiserActivity.resolveVisibleIds(organiser.organiserState, false, "__all__"))
        clickDescribed(row(organiser, "Kids"), "Hide")

        // News is renamed through its menu.
        clickDescribed(row(organiser, "News"), "More actions")
        clickInLatestDialog("Rename")
        typeInLatestDialog("Headlines")
        clickInLatestDialog("Save")
        row(organiser, "Headlines")

        // Inside the group, Channel One becomes a favourite.
        row(organiser, "Headlines").performClick()
        LiveTestSupport.waitFor { organiser.groupMode }
        clickDescribed(row(organiser, "Channel One"), "More actions")
        clickInLatestDialog("Favourite")
        assertEquals(true, organiser.organiserState!!.favourites[one])
        organiser.onBackPressedDispatcher.onBackPressed()
        LiveTestSupport.waitFor { !organiser.groupMode }

        // A new custom group opens empty.
        GuideTestViews.click(organiser.window.decorView, "New group")
        typeInLatestDialog("Evening")
        clickInLatestDialog("Create")
        assertTrue(organiser.groupMode)
        organiser.onBackPressedDispatcher.onBackPressed()

        GuideTestViews.click(organiser.window.decorView, "Save changes")
        LiveTestSupport.waitFor { !organiser.saving && organiser.status.text.toString() == "Saved on this device" }
        assertTrue(PlaylistSettingsStore(app).isHiddenGroup(kids, playlistId))
        assertFalse(PlaylistSettingsStore(app).isHiddenGroup(news, playlistId))
        assertEquals(listOf(news, kids), GroupOrderStore(app).getLiveOrder(playlistId).take(2))
        val saved = organiser.organiserState!!.snapshot
        assertEquals("Headlines", saved.groups[news]?.renamedName)
        assertTrue(saved.favourites.contains(one))
        assertTrue(saved.categories.any { it.categoryName == "Evening" })
        assertFalse(organiser.organiserState!!.hasChanges())
    }

    @Test
    fun guideChannelsAreAssignedByHandAndByAutoMatch() {
        // The panel's XMLTV names the channels differently from the playlist's tvg ids.
        panel.write(
            "xmltv.xml",
            """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="first.uk"><display-name>Channel One HD</display-name></channel>
              <channel id="second.uk"><display-name>Second Feed</display-name></channel>
            </tv>""".trimIndent(),
        )
        TestEntitlement.grant(app)
        // Auto-match finds the playlist's own guide without a source added in Settings.
        val organiser = open()
        val one = streamId(organiser, "Channel One")
        val two = streamId(organiser, "Channel Two")

        // Auto-match stages Channel One's guide by its name; Channel Two has no close name.
        GuideTestViews.click(organiser.window.decorView, "Actions")
        clickInLatestDialog("Auto-match EPG for all")
        LiveTestSupport.waitFor { organiser.organiserState!!.channelMoves.containsKey(one) }
        assertEquals("first.uk", organiser.organiserState!!.channelMoves[one]?.tvgId)
        assertFalse(organiser.organiserState!!.channelMoves.containsKey(two))

        // Channel Two is assigned by hand, from the source's channel list.
        row(organiser, "News").performClick()
        LiveTestSupport.waitFor { organiser.groupMode }
        clickDescribed(row(organiser, "Channel Two"), "More actions")
        clickInLatestDialog("Assign EPG…")
        val assign = latestDialog()
        fun list(view: View): ListView? {
            if (view is ListView) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) list(view.getChildAt(i))?.let { return it }
            return null
        }
        val channels = list(assign.window!!.decorView)
        assertNotNull(channels)
        LiveTestSupport.waitFor { (channels!!.adapter?.count ?: 0) == 2 }
        val second = (0 until channels!!.adapter.count).first { channels.adapter.getItem(it).toString().startsWith("Second Feed") }
        channels.performItemClick(null, second, second.toLong())
        assertEquals("second.uk", organiser.organiserState!!.channelMoves[two]?.tvgId)

        // Saving writes both choices to the playlist's guide plan.
        GuideTestViews.click(organiser.window.decorView, "Save changes")
        LiveTestSupport.waitFor { !organiser.saving && organiser.status.text.toString() == "Saved on this device" }
        val plan = SyncedEpgStore.get(app).getPlan(playlistId)!!.channels.associateBy { it.streamId }
        assertEquals("first.uk", plan[one]?.tvgId)
        assertEquals("second.uk", plan[two]?.tvgId)
    }

    @Test
    fun savedRenameAndOrder_reachHomeRowsAndTheGuide() {
        TestEntitlement.grant(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        val homeScreen = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val home = homeScreen.get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        val news = home.viewModel.categories.value!!.first { it.categoryName == "News" }
        home.selectCategory(news, true, false, false)
        LiveTestSupport.waitFor { home.recyclerEpgRows.childCount == 2 }
        home.openChannelOrganiser(playlistId, news.originalCategoryId)
        homeScreen.pause().stop()

        // In News, Channel Two moves to the top and Channel One is renamed; both are saved.
        val organiser = open()
        row(organiser, "News").performClick()
        LiveTestSupport.waitFor { organiser.groupMode }
        clickDescribed(row(organiser, "Channel Two"), "Move to top Channel Two")
        clickDescribed(row(organiser, "Channel One"), "More actions")
        clickInLatestDialog("Rename")
        typeInLatestDialog("Channel Uno")
        clickInLatestDialog("Save")
        GuideTestViews.click(organiser.window.decorView, "Save changes")
        LiveTestSupport.waitFor { !organiser.saving && organiser.status.text.toString() == "Saved on this device" }

        // Back on home, the row shows the new name; the guide lists the group in its new order.
        homeScreen.restart().resume()
        LiveTestSupport.waitFor { GuideTestViews.texts(home.recyclerEpgRows).any { it.endsWith("Channel Uno") } }
        val guide = Robolectric.buildActivity(EpgGuideActivity::class.java).setup().get()
        LiveTestSupport.waitFor { guide.guideChannels.isNotEmpty() }
        assertEquals(listOf("Channel Two", "Channel One"), guide.guideChannels.map { it.name }.filter { it.startsWith("Channel") })
    }
}
