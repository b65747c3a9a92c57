package tv.mitalin.iptv.ui.epg

import android.content.Context
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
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
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Jobs of the TV guide screen, on the stand-in panel's playlist (News: Channel One and Two, Kids:
 * Cartoons) with a guide for one.tv: the grid of channels by time and its D-pad moves, the PIN of
 * locked groups, playing from the guide (live, and catch-up behind the entitlement check with its
 * history dialog) and the channel and programme menu, each item gated as the code gates it; a
 * favourite made in the guide shows in the guide and on home.
 */
@RunWith(RobolectricTestRunner::class)
class EpgGuideTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        LiveTestSupport.addPlaylist(app, panel)
        LiveTestSupport.addGuide(app)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    /** On TV the guide opens on the first group (Kids); "All Channels" is picked in its group selector. */
    private fun openGuide(): EpgGuideActivity {
        val guide = Robolectric.buildActivity(EpgGuideActivity::class.java).setup().get()
        LiveTestSupport.waitFor { guide.loadedRows.isNotEmpty() }
        guide.groupSelectorLabel!!.performClick()
        GuideTestViews.click(ShadowDialog.getLatestDialog().window!!.decorView, "All Channels (3)")
        LiveTestSupport.waitFor { guide.loadedRows.any { it.channel.name == "Channel One" } }
        return guide
    }

    @Test
    fun guideShowsChannelsByTime_andTheDpadMovesBetweenRows() {
        val guide = openGuide()
        val one = guide.loadedRows.first { it.channel.name == "Channel One" }
        val titles = one.segments.mapNotNull { it.programme?.title }
        assertTrue(titles.contains(LiveTestSupport.NOW_TITLE))
        assertTrue(titles.contains(LiveTestSupport.NEXT_TITLE))
        // The programme airing now precedes the next one on the time line.
        assertTrue(titles.indexOf(LiveTestSupport.NOW_TITLE) < titles.indexOf(LiveTestSupport.NEXT_TITLE))

        // Down moves the focus from the first row to the second.
        LiveTestSupport.waitFor { guide.recyclerEpgRows.childCount >= 2 }
        guide.recyclerEpgRows.getChildAt(0).requestFocus()
        LiveTestSupport.waitFor { guide.lastFocusKey != null }
        val first = guide.loadedRows[0].channel
        assertEquals(Pair(first.playlistId, first.streamId), guide.lastFocusKey)
        GuideTestViews.press(guide::dispatchKeyEvent, KeyEvent.KEYCODE_DPAD_DOWN)
        val second = guide.loadedRows[1].channel
        LiveTestSupport.waitFor { guide.lastFocusKey == Pair(second.playlistId, second.streamId) }
    }

    @Test
    fun heldOkOnAGuideRow_opensItsChannelMenu() {
        val guide = openGuide()
        LiveTestSupport.waitFor { guide.recyclerEpgRows.childCount >= 2 }
        guide.recyclerEpgRows.getChildAt(1).requestFocus()
        // OK held as a remote sends it: the press, its repeats past the long-press time, the release.
        val down = SystemClock.uptimeMillis()
        for (repeat in 0..3) guide.dispatchKeyEvent(KeyEvent(down, down + repeat * 300L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat))
        guide.dispatchKeyEvent(KeyEvent(down, down + 1000L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        assertTrue(GuideTestViews.texts(guide.channelMenu.menuDialog!!).any { it.startsWith(guide.getString(R.string.mark_favourite)) })
        // The release plays nothing.
        assertNull(shadowOf(guide).nextStartedActivity)

        // Closing the menu leaves the focus on the row it was opened on, not on the first row.
        guide.channelMenu.menuDialog!!.dismiss()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(guide.recyclerEpgRows.getChildAt(1).hasFocus())
    }

    @Test
    fun timeRulerTakesTheGridOffsetOnTheFirstLoad() {
        // The first group's channel airs a programme begun a minute ago: past the hour's first
        // minute and a half it starts right of the window's start, so the grid opens scrolled.
        while (System.currentTimeMillis() / 1000L % 3600L < 90L) Thread.sleep(1000L)
        val now = System.currentTimeMillis() / 1000L
        runBlocking { AppDatabase.getInstance(app).epgDao().insertAll(listOf(EpgProgrammeEntity(channelTvgId = "kids.tv", title = "Cartoon Hour", description = "", startUnix = now - 60, endUnix = now + 3600))) }
        val guide = Robolectric.buildActivity(EpgGuideActivity::class.java).setup().get()
        LiveTestSupport.waitFor { guide.timelineScroller.value > 0 }
        val ruler = guide.findViewById<HorizontalScrollView>(R.id.guide_time_header_scroll)
        LiveTestSupport.waitFor { ruler.scrollX == guide.timelineScroller.value }
    }

    @Test
    fun typedSearchNarrowsTheGrid() {
        val guide = openGuide()
        guide.findViewById<EditText>(R.id.guide_search).setText("two")
        LiveTestSupport.waitFor { guide.loadedRows.map { it.channel.name } == listOf("Channel Two") }
        guide.findViewById<View>(R.id.guide_search_clear).performClick()
        LiveTestSupport.waitFor { guide.loadedRows.size == 3 }
    }

    @Test
    fun lockedGroupAsksForThePinBeforePlaying() {
        val guide = openGuide()
        val cartoons = guide.guideChannels.first { it.name == "Cartoons" }
        val locks = ParentalPinStore(app)
        locks.setPin("1234")
        locks.lockPrefs.edit().putStringSet("locked_categories", setOf(cartoons.categoryId)).commit()

        guide.playProgramme(cartoons, null)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        val keypad = guide.channelMenu.menuDialog!!
        assertTrue(GuideTestViews.texts(keypad).contains(guide.getString(R.string.enter_pin_to_unlock)))
        assertNull(shadowOf(guide).nextStartedActivity)

        // The right PIN unlocks the group and the channel plays.
        for (key in listOf("1", "2", "3", "4", "Done")) GuideTestViews.click(keypad.window!!.decorView, key)
        LiveTestSupport.waitFor { PlaybackState.currentChannel?.streamId == cartoons.streamId }
        val started = shadowOf(guide).nextStartedActivity
        assertNotNull(started)
        assertEquals(cartoons.streamId, started.getIntExtra("extra_stream_id", -1))
    }

    @Test
    fun playingLive_andCatchUpOnlyWithEntitlement() {
        val guide = openGuide()
        val one = guide.loadedRows.first { it.channel.name == "Channel One" }.channel

        // A channel plays live from the guide in the player screen.
        guide.playProgramme(one, null)
        LiveTestSupport.waitFor { PlaybackState.currentChannel?.streamId == one.streamId }
        assertEquals(one.streamId, shadowOf(guide).nextStartedActivity.getIntExtra("extra_stream_id", -1))

        // A past programme of a channel with a week of archive.
        val archived = one.copy(tvArchive = 1, tvArchiveDuration = 7)
        val start = (System.currentTimeMillis() / 1000L - 3 * 3600L) / 60L * 60L
        val past = EpgTimelineProgramme(1L, "one.tv", "Yesterday's Match", start, start + 5400L)
        val play = guide.getString(R.string.menu_play)

        // Without an entitlement, Play and the catch-up history are offered as [PRO] only.
        guide.showProgrammeOptions(archived, past, past.startUnix, past.endUnix)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        var items = GuideTestViews.texts(guide.channelMenu.menuDialog!!)
        assertTrue(items.contains("$play  [PRO]"))
        assertTrue(items.contains("Catch-up history  [PRO]"))
        assertFalse(items.contains(play))
        guide.channelMenu.dismissDialog()

        // With one, the catch-up history opens its dialog.
        TestEntitlement.grant(app)
        guide.showProgrammeOptions(archived, past, past.startUnix, past.endUnix)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        items = GuideTestViews.texts(guide.channelMenu.menuDialog!!)
        assertTrue(items.contains(play))
        val menu = guide.channelMenu.menuDialog!!
        GuideTestViews.click(menu.window!!.decorView, "Catch-up history")
        // The history dialog of the channel opens over the guide.
        LiveTestSupport.waitFor { ShadowDialog.getLatestDialog().let { it !== menu && it.isShowing } }
    }

    @Test
    fun channelMenuItemsAreGatedByTheEntitlement() {
        val guide = openGuide()
        val row = guide.loadedRows.first { it.channel.name == "Channel Two" }
        val rename = guide.getString(R.string.rename_channel)
        val editName = guide.getString(R.string.channel_edit_name)
        val favourite = guide.getString(R.string.mark_favourite)

        guide.showProgrammeOptions(row.channel, null, 0L, 0L)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        var items = GuideTestViews.texts(guide.channelMenu.menuDialog!!)
        assertTrue(items.contains("$rename  [PRO]"))
        assertTrue(items.contains("$favourite  [PRO]"))
        // Items passed as not gated show as they are for everyone.
        assertTrue(items.contains(editName))
        guide.channelMenu.dismissDialog()

        TestEntitlement.grant(app)
        guide.showProgrammeOptions(row.channel, null, 0L, 0L)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        items = GuideTestViews.texts(guide.channelMenu.menuDialog!!)
        assertTrue(items.contains(rename))
        assertTrue(items.contains(favourite))
        assertTrue(items.none { it.endsWith("[PRO]") })
    }

    @Test
    fun favouriteMadeInTheGuide_showsInTheGuideAndOnHome() {
        TestEntitlement.grant(app)
        val homeScreen = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val home = homeScreen.get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
        home.findViewById<View>(R.id.home_nav_guide).performClick()
        homeScreen.pause().stop()

        val guide = openGuide()
        val two = guide.loadedRows.first { it.channel.name == "Channel Two" }.channel
        guide.showProgrammeOptions(two, null, 0L, 0L)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        GuideTestViews.click(guide.channelMenu.menuDialog!!.window!!.decorView, guide.getString(R.string.mark_favourite))
        // The guide's row and its menu now show the channel as a favourite.
        LiveTestSupport.waitFor { guide.loadedRows.any { it.channel.streamId == two.streamId && it.channel.isFavourite } }
        guide.showProgrammeOptions(guide.loadedRows.first { it.channel.streamId == two.streamId }.channel, null, 0L, 0L)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        assertTrue(GuideTestViews.texts(guide.channelMenu.menuDialog!!).contains(guide.getString(R.string.unmark_favourite)))

        // Back on home, the channel's row is marked too.
        homeScreen.restart().resume()
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.any { it.channel.streamId == two.streamId && it.channel.isFavourite } }
    }
}
