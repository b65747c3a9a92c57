/*
 * Drives the home's group options sheet under Robolectric against a stub panel and freshly cleared
 * tables, and checks what each row leaves in the group settings store and in the playlist's hidden
 * groups. setUp resets earlier app state, grants the entitlement, turns cloud sync off and reports
 * a leanback device before it adds the playlist. tearDown releases playback and closes the panel.
 * openSheet waits for the "News" category before opening the sheet. find and editText walk the
 * dialog's view tree, and clickRow clicks a row and then drains the main looper so the asserts see
 * the click's effects.
 */
package app.settings

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.home.channels.LineupDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job 1, groups: the home's "Group options" sheet of one group (the long-press menu of a group)
 * stores what its rows say, and without the entitlement shows them only as [PRO] rows.
 */
@RunWith(RobolectricTestRunner::class)
class GroupSettingsSheetTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    /**
     * Set by addPlaylist in setUp; every store lookup pairs this id with the group id, so the
     * asserts read the same entry that the sheet wrote.
     */
    private var playlistId = 0L

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        // Runs on the IO dispatcher and blocks until it is done, so each test starts from empty
        // tables.
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.grant(app)
        TestEntitlement.cloudSyncOff(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        // Comes after fillPanel, so the new playlist loads the panel's content, including the
        // "News" group.
        playlistId = LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    /** The home on the "News" group and that group's options sheet, opened as its menu opens it. */
    private fun openSheet(): Triple<TvHomeActivity, String, Dialog> {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        // Categories arrive asynchronously; without this wait, first { } on the next line could
        // throw NoSuchElementException.
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        val news = home.viewModel.categories.value!!.first { it.categoryName == "News" }
        // A blank originalCategoryId falls back to categoryId; an empty string, for example,
        // yields categoryId. The result keys every store lookup below.
        val groupId = news.originalCategoryId.ifBlank { news.categoryId }
        LineupDialogBuilder(home, playlistId, groupId, news.categoryName, home.groupSettingsStore, home.pinManager) {}.showGroupOptionsDialog()
        // Drains posted work so the sheet is showing before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        return Triple(home, groupId, ShadowDialog.getLatestDialog())
    }

    /**
     * Depth-first search for the first TextView whose whole text matches, or null if none does.
     * Exact matching is why "Use external player" does not match its "  [PRO]" variant.
     */
    private fun find(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Returns the first EditText in depth-first order; each page that is edited here holds a
     * single field.
     */
    private fun editText(root: View): EditText? {
        if (root is EditText) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) editText(root.getChildAt(i))?.let { return it }
        return null
    }

    /** Clicks the sheet row titled [title]. */
    private fun clickRow(dialog: Dialog, title: String) {
        var view: View? = find(dialog.window!!.decorView, title)
        assertNotNull("row \"$title\" is on the sheet", view)
        // The titled TextView usually sits inside a clickable row, so the loop climbs parents to
        // the first view that has a click listener. If none has one, view ends as null and the !!
        // below throws.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowsStoreTheGroupsSettings() {
        val (home, groupId, dialog) = openSheet()
        val store = home.groupSettingsStore

        clickRow(dialog, "Use external player")
        assertTrue(store.getSettings(groupId, playlistId).externalPlayer)
        clickRow(dialog, "Show favourites only")
        assertTrue(store.getSettings(groupId, playlistId).favouritesOnly)

        // The time offset page takes h:mm; -1:30 moves the group's programmes 90 minutes earlier.
        clickRow(dialog, "EPG time offset")
        val offset = editText(dialog.window!!.decorView)
        assertNotNull(offset)
        offset!!.setText("-1:30")
        clickRow(dialog, "Save")
        // -1:30 parses as -(60 + 30) = -90 minutes.
        assertEquals(-90, store.getSettings(groupId, playlistId).epgOffsetMinutes)
        // Back on the main page, which shows the stored offset.
        assertNotNull(find(dialog.window!!.decorView, "\u22121:30"))

        // Text that is no offset is refused and nothing is stored.
        clickRow(dialog, "EPG time offset")
        // Text that does not parse as h:mm; the asserted -90 shows that the refused save left the
        // stored value alone.
        editText(dialog.window!!.decorView)!!.setText("later")
        clickRow(dialog, "Save")
        assertEquals(-90, store.getSettings(groupId, playlistId).epgOffsetMinutes)
        clickRow(dialog, "Reset to 0:00")
        assertEquals(0, store.getSettings(groupId, playlistId).epgOffsetMinutes)

        // Hiding the group stores it in the playlist's hidden groups and closes the sheet.
        clickRow(dialog, "Hide group")
        assertTrue(home.playlistSettings.isHiddenGroup(groupId, playlistId))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun channelNamesForChannelsWithoutEpgOnlyAreKept() {
        val (home, groupId, dialog) = openSheet()
        clickRow(dialog, "Show channel names in the guide")
        // Picks the second item of the choice list, which stores the flag as true and relabels the
        // row "Channels without EPG only".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.groupSettingsStore.getSettings(groupId, playlistId).showChannelNamesInGuide)
        assertNotNull(find(dialog.window!!.decorView, "Channels without EPG only"))
    }

    @Test
    fun aRenamedGroupShowsUnderItsNewNameOnTheRail() {
        val (home, _, dialog) = openSheet()
        clickRow(dialog, "Rename group")
        editText(dialog.window!!.decorView)!!.setText("My News")
        clickRow(dialog, "Save")
        // Closes the sheet so the rail is the view searched by the wait below.
        dialog.dismiss()
        // Passes only once the rail shows the stored name, which it does asynchronously.
        LiveTestSupport.waitFor { find(home.window.decorView, "My News") != null }
    }

    @Test
    fun withoutTheEntitlementTheRowsAreProMarksOnly() {
        // Undoes setUp's grant before the sheet is built, so the sheet reads the missing
        // entitlement.
        EntitlementManager(app).clearEntitlement()
        val (home, groupId, dialog) = openSheet()

        assertNotNull(find(dialog.window!!.decorView, "Use external player  [PRO]"))
        assertNull(find(dialog.window!!.decorView, "Use external player"))
        clickRow(dialog, "Use external player  [PRO]")
        // Clicking the [PRO] row leaves the flag false.
        assertFalse(home.groupSettingsStore.getSettings(groupId, playlistId).externalPlayer)
    }
}
