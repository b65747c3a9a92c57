package tv.mitalin.iptv.ui.search

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import app.search.SearchCategory
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.ui.home.LiveTestSupport

/**
 * Job: live TV search finds channel groups, channels and upcoming programmes of the playlist,
 * plays a result, and keeps the query among the recent searches.
 */
@RunWith(RobolectricTestRunner::class)
class LiveSearchTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        // The guide was emptied: search forgets its full-text index as the app's own guide clear tells it,
        // else an earlier test's ready flag sends the search to an index still being rebuilt.
        EpgSearchQueries.onGuideCleared(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        // A channel whose provider keeps a week of archive, and a programme it aired an hour ago.
        panel.write("live/Sports/Archive One [arch.tv] [archive 7].ts", "live archive")
        LiveTestSupport.addPlaylist(app, panel)
        LiveTestSupport.addGuide(app)
        val now = System.currentTimeMillis() / 1000L
        runBlocking {
            AppDatabase.getInstance(app).epgDao().insertAll(
                listOf(EpgProgrammeEntity(channelTvgId = "arch.tv", title = "Cup Final Replay", description = "", startUnix = now - 7200, endUnix = now - 3600))
            )
        }
    }

    @After
    fun tearDown() = panel.close()

    @Test
    fun findsGroupsChannelsAndProgrammes_playsAResult_remembersTheQuery() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        LiveTestSupport.waitFor { activity.channelsLoaded }

        activity.applyQueryText("news")
        LiveTestSupport.waitFor { "News" in texts(activity.mobileResultsRecycler) }
        assertTrue(texts(activity.mobileResultsRecycler).any { it.startsWith("Channel Groups") })

        activity.applyQueryText("weather")
        LiveTestSupport.waitFor { LiveTestSupport.NEXT_TITLE in texts(activity.mobileResultsRecycler) }

        activity.applyQueryText("channel one")
        LiveTestSupport.waitFor { "Channel One" in texts(activity.mobileResultsRecycler) }
        assertTrue("Channel Two is not a match", "Channel Two" !in texts(activity.mobileResultsRecycler))
        rowWithText(activity.mobileResultsRecycler, "Channel One")!!.performClick()
        LiveTestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = shadowOf(activity).nextStartedActivity
        assertTrue(player.getStringExtra("extra_stream_url")!!.contains("/live/user/pass/"))

        // The played query is now a recent search, shown while the field is empty.
        // The history reloads on IO; once back it runs the empty search after its 300 ms pause, so the clock moves on too.
        activity.applyQueryText("")
        LiveTestSupport.waitFor { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); "channel one" in texts(activity.resultsRecycler) }
        assertNotNull(rowWithText(activity.resultsRecycler, "channel one"))
    }

    @Test
    fun aChannelPlayedFromSearchPlaysOnThereOnlyWhenSet() {
        for (on in listOf(false, true)) {
            tv.mitalin.iptv.util.AccountPrefs(app).prefs.edit().putBoolean("playback_continue_in_search", on).commit()
            val search = Robolectric.buildActivity(SearchActivity::class.java).setup()
            val activity = search.get()
            LiveTestSupport.waitFor { activity.channelsLoaded }
            activity.applyQueryText("channel one")
            LiveTestSupport.waitFor { "Channel One" in texts(activity.mobileResultsRecycler) }
            rowWithText(activity.mobileResultsRecycler, "Channel One")!!.performClick()
            LiveTestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }

            // The player screen plays it; back from there, the search screen shows again.
            search.pause().stop()
            val player = Robolectric.buildActivity(tv.mitalin.iptv.ui.player.PlayerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
            player.get().finish()
            player.pause().stop().destroy()
            search.restart().start().resume()
            LiveTestSupport.waitFor { activity.playerView?.player != null || !on }
            assertEquals(on, activity.findViewById<View>(R.id.search_mini_player).visibility == View.VISIBLE)
            assertEquals(on, tv.mitalin.iptv.util.PlaybackState.player != null)

            // A click on the mini player opens the player screen on the channel again.
            if (on) {
                activity.findViewById<View>(R.id.search_mini_player).performClick()
                LiveTestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
                assertEquals("Channel One", shadowOf(activity).nextStartedActivity.getStringExtra("extra_channel_name"))
            }
            tv.mitalin.iptv.util.PlaybackState.release(false)
        }
    }

    @Test
    fun pastProgrammeOfAnArchivedChannel_isACatchUpResult_thatPlaysTheArchive() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        LiveTestSupport.waitFor { activity.channelsLoaded }

        activity.applyQueryText("cup final")
        LiveTestSupport.waitFor { texts(activity.mobileResultsRecycler).any { it.startsWith("Catch Up") } }
        rowWithText(activity.mobileResultsRecycler, "Cup Final Replay")!!.performClick()
        LiveTestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val player = shadowOf(activity).nextStartedActivity
        assertTrue(player.getBooleanExtra("extra_is_timeshift", false))
        assertTrue(player.getStringExtra("extra_stream_url")!!.contains("/timeshift/user/pass/"))
        assertEquals("Cup Final Replay", player.getStringExtra("extra_programme_title"))
    }

    @Test
    fun aProgrammeOnNow_playsItsChannel() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        LiveTestSupport.waitFor { activity.channelsLoaded }

        activity.applyQueryText("morning")
        LiveTestSupport.waitFor { LiveTestSupport.NOW_TITLE in texts(activity.mobileResultsRecycler) }
        rowWithText(activity.mobileResultsRecycler, LiveTestSupport.NOW_TITLE)!!.performClick()
        LiveTestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("extra_stream_url")!!.contains("/live/user/pass/"))
    }

    @Test
    fun aTypeChip_showsOnlyItsOwnSection() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        LiveTestSupport.waitFor { activity.channelsLoaded }

        activity.applyQueryText("news")
        LiveTestSupport.waitFor { activity.completedScope.element != null && LiveTestSupport.NOW_TITLE in texts(activity.mobileResultsRecycler) }
        rowWithText(activity.typeChipsRow, "Groups (1)")!!.performClick()
        LiveTestSupport.waitFor { activity.completedScope.element?.type == SearchCategory.GROUPS }
        assertTrue("News" in texts(activity.mobileResultsRecycler))
        assertTrue("the programme is not a group", LiveTestSupport.NOW_TITLE !in texts(activity.mobileResultsRecycler))
    }

    @Test
    fun aQueryClearedWhileTheChannelsReloadLeavesNoSpinner() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        LiveTestSupport.waitFor { activity.channelsLoaded }
        // A playlist refresh has finished: the next search reads the channels again...
        activity.sendBroadcast(android.content.Intent("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE").setPackage(app.packageName))
        LiveTestSupport.waitFor { !activity.channelsLoaded }
        // A playlist's settings being written hold the reload at its hidden groups, so it is still on when the query is cleared.
        val playlistId = runBlocking { AppDatabase.getInstance(app).playlistDao().getActivePlaylists().first().id }
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        thread { PlaylistSettingsStore(app).updateSettings(playlistId) { held.countDown(); release.await(20, TimeUnit.SECONDS); it } }
        held.await()
        activity.applyQueryText("news")
        val search = activity.searchJobRef.element!!
        assertTrue(activity.isLoadingCorpus.element)
        // ...and the query is cleared before they are in.
        activity.applyQueryText("")
        release.countDown()
        LiveTestSupport.waitFor { search.isCompleted }
        assertFalse("the channel list is no longer loading", activity.isLoadingCorpus.element)
        assertEquals(View.GONE, activity.loadingIndicator!!.visibility)
    }

    private fun texts(root: View): List<String> = when (root) {
        is TextView -> listOf(root.text.toString())
        is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list row (a direct child of the list) that shows [text]. */
    private fun rowWithText(list: ViewGroup, text: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
}
