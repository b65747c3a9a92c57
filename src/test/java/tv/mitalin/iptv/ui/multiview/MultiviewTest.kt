package tv.mitalin.iptv.ui.multiview

import android.content.Context
import android.view.KeyEvent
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
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.epg.GuideTestViews
import tv.mitalin.iptv.ui.home.LiveTestSupport

/**
 * Multiview: several live channels in tiles, swapped, laid out again and closed. The screen is
 * behind the entitlement check (and the profile's live-TV access).
 */
@RunWith(RobolectricTestRunner::class)
class MultiviewTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    private var playlistId = 0L

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        playlistId = LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() {
        panel.close()
    }

    private fun streamIds(): List<Int> = runBlocking {
        val playlist = AppDatabase.getInstance(app).playlistDao().getById(playlistId)!!
        ChannelCache.getInstance(app).getChannelsOrFetch(playlist).map { it.streamId }
    }

    @Test
    fun withoutEntitlementTheScreenCloses() {
        val multiview = Robolectric.buildActivity(
            MultiviewActivity::class.java, MultiviewActivity.intent(app, playlistId, streamIds().first()),
        ).setup().get()
        assertTrue(multiview.isFinishing)
    }

    @Test
    fun tilesAreFilledSwappedLaidOutAndClosed() {
        TestEntitlement.grant(app)
        val (first, second) = streamIds()
        // A saved picture-in-picture setup already shows the second channel.
        MultiviewStore(app).save(
            MultiviewSnapshot(layout = "OVERLAY_TWO", slots = listOf(MultiviewSourceId(playlistId, second)) + List(8) { null }),
        )
        val multiview = Robolectric.buildActivity(
            MultiviewActivity::class.java, MultiviewActivity.intent(app, playlistId, first),
        ).setup().get()
        LiveTestSupport.waitFor { true }

        // The launch channel fills the free tile and takes the focus.
        var state = MultiviewStore(app).load()!!
        assertEquals(MultiviewSourceId(playlistId, second), state.slots[0])
        assertEquals(MultiviewSourceId(playlistId, first), state.slots[1])
        assertEquals(1, state.focused)

        // Yellow swaps the focused small tile with the main one.
        GuideTestViews.press(multiview::dispatchKeyEvent, KeyEvent.KEYCODE_PROG_YELLOW)
        state = MultiviewStore(app).load()!!
        assertEquals(MultiviewSourceId(playlistId, first), state.slots[0])
        assertEquals(MultiviewSourceId(playlistId, second), state.slots[1])

        // Menu, then a layout: the tiles are laid out as a grid of four.
        GuideTestViews.press(multiview::dispatchKeyEvent, KeyEvent.KEYCODE_MENU)
        GuideTestViews.click(multiview.window.decorView, multiview.getString(R.string.multiview_layout_grid_four))
        assertEquals("GRID_FOUR", MultiviewStore(app).load()!!.layout)

        // Back closes the screen.
        GuideTestViews.press(multiview::dispatchKeyEvent, KeyEvent.KEYCODE_BACK)
        assertTrue(multiview.isFinishing)
    }
}
