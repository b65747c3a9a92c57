package tv.mitalin.iptv.ui.home

import android.content.Context
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.home.channels.ChannelMenuAction
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.multiview.MultiviewActivity
import tv.mitalin.iptv.ui.parental.PinPromptActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job: the channel menu of the guide. It asks for the PIN when channel options are locked; its
 * favourite entry adds the channel to favourites and marks its row; its multiview entry stays behind the
 * entitlement check; hiding the channel takes it off the group.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelMenuTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        LiveTestSupport.addPlaylist(app, panel)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    @Test
    fun menuIsPinGated_favouriteIsSaved_multiviewNeedsEntitlement() {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.isNotEmpty() }
        val channel = home.epgRowAdapter.rows.first().channel

        // Locked channel options ask for the PIN before the menu opens.
        ParentalPinStore(app).lockPrefs.edit().putBoolean("require_pin_channel_options", true).commit()
        home.showChannelOptions(channel, null)
        assertEquals(PinPromptActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        // "Add to favourites" stores the channel.
        ChannelMenuAction(home, channel, 0).invoke()
        val key = "${channel.playlistId}-${channel.streamId}"
        LiveTestSupport.waitFor { runBlocking { AppDatabase.getInstance(app).favouriteDao().isFavourite(key) } }
        // ...and its row is marked at once, with no reload of the group.
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.first { it.channel.streamId == channel.streamId }.channel.isFavourite }

        // Multiview opens only with a valid entitlement.
        ChannelMenuAction(home, channel, 9).invoke()
        assertNull(shadowOf(home).nextStartedActivity)
        TestEntitlement.grant(app)
        ChannelMenuAction(home, channel, 9).invoke()
        assertEquals(MultiviewActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)

        // "Hide channel" takes it off the group's rows.
        home.hideChannel(channel)
        assertTrue(ChannelStateStore(app).isHidden(channel.streamId, channel.playlistId))
        // The group reloads in place, which waits a moment (EpgRowsLoader's preload) as the looper's clock moves on.
        LiveTestSupport.waitFor {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            home.epgRowAdapter.rows.none { it.channel.streamId == channel.streamId }
        }
    }
}
