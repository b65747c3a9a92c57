package tv.mitalin.iptv.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerGlobal
import org.robolectric.util.ReflectionHelpers
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import tv.mitalin.iptv.ui.parental.PinPromptActivity
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.PlaybackState

/**
 * Job: browse the groups and channels of a playlist with now/next; a locked group asks for the PIN;
 * the group rail comes back after a group was opened.
 */
@RunWith(RobolectricTestRunner::class)
class LiveBrowseTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub
    private var playlistId = 0L

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        playlistId = LiveTestSupport.addPlaylist(app, panel)
        LiveTestSupport.addGuide(app)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    @Test
    fun groupsChannelsAndNowNextShow_lockedGroupAsksForPin() {
        // Appearance: recent turned off; all channels is off unless turned on.
        app.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE).edit().putBoolean("show_recent", false).commit()
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()

        // The rail lists the playlist's groups, and of the pins only favourites.
        LiveTestSupport.waitFor { activity.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        val categories = activity.viewModel.categories.value.orEmpty()
        assertEquals(listOf(true, false, false), listOf(categories.any { it.isFavouritesPin }, categories.any { it.isRecentPin }, categories.any { it.isAllChannelsPin }))
        val news = categories.first { it.categoryName == "News" }
        assertTrue(categories.any { it.categoryName == "Kids" })

        // Opening the group shows its channels as guide rows, with the programme airing now.
        activity.selectCategory(news, true, false, false)
        LiveTestSupport.waitFor { activity.epgRowAdapter.rows.size == 2 }
        val row = activity.epgRowAdapter.rows.first { it.channel.name == "Channel One" }
        val now = row.segments.mapNotNull { it.programme }.firstOrNull { it.title == LiveTestSupport.NOW_TITLE }
        assertNotNull(now)

        // The preview card shows now and next.
        activity.showPreview(row.channel, now)
        assertEquals("Next: ${LiveTestSupport.NEXT_TITLE}", activity.findViewById<TextView>(R.id.home_preview_next).text.toString())

        // A group locked in Parental controls (under the playlist's own group id) is not opened:
        // the PIN screen is asked for instead.
        val kids = categories.first { it.categoryName == "Kids" }
        ParentalPinStore(app).lockPrefs.edit().putStringSet("locked_categories", setOf(kids.originalCategoryId)).commit()
        activity.selectCategory(kids, true, false, false)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PinPromptActivity::class.java.name, started.component?.className)
        assertEquals(news.categoryId, activity.selectedCategory?.categoryId)
    }

    @Test
    fun previewGivesALaterProgrammeItsStartTimeInsteadOfNow() {
        val home = homeWithTimeHeader(fromSettings = false)
        val row = home.epgRowAdapter.rows.first { it.channel.name == "Channel One" }
        val next = row.segments.mapNotNull { it.programme }.first { it.title == LiveTestSupport.NEXT_TITLE }
        home.showPreview(row.channel, next)
        val start = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(java.util.Date(next.startUnix * 1000))
        assertEquals("$start ${LiveTestSupport.NEXT_TITLE}", home.findViewById<TextView>(R.id.home_preview_now).text.toString())
    }

    @Test
    fun allPlaylistsGroupAndCurrentGroupHighlightFollowAppearance() {
        val second = LiveTestSupport.addPlaylist(app, panel)
        for (on in listOf(false, true)) {
            app.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("show_all_playlists", on).putBoolean("highlight_current_group", on).commit()
            val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
            LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
            val all = home.viewModel.categories.value!!.firstOrNull { it.categoryName == "All playlists" }
            assertEquals(on, all != null)

            // The group opened stands out on the rail only with the highlight on.
            val news = home.viewModel.categories.value!!.first { it.categoryName == "News" }
            home.selectCategory(news, true, false, false)
            LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
            LiveTestSupport.waitFor { home.recyclerCategories.findViewHolderForItemId(news.categoryId.hashCode().toLong()) != null }
            val holder = home.recyclerCategories.findViewHolderForItemId(news.categoryId.hashCode().toLong()) as app.home.channels.CategoryViewHolder
            assertEquals(on, holder.boundSelected == true)

            // All playlists holds the channels of both playlists.
            if (all != null) {
                home.selectCategory(all, true, false, false)
                LiveTestSupport.waitFor { home.epgRowAdapter.rows.map { it.channel.playlistId }.toSet() == setOf(playlistId, second) }
                assertEquals(setOf(playlistId, second), home.epgRowAdapter.rows.map { it.channel.playlistId }.toSet())
            }
        }
    }

    @Test
    fun railComesBackAfterAGroupWasOpened() {
        // A TV has no touch mode: the D-pad focus moves between the rail and the rows.
        ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java, "setInTouchMode",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        // OK on News opens it: its rows show and the rail hides.
        home.onCategoryActivated(home.viewModel.categories.value!!.first { it.categoryName == "News" })
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 && !home.categoryPanelVisible }

        // Live TV on the navigation rail shows the group rail again, focused, and it stays.
        home.findViewById<View>(R.id.home_nav_channels).performClick()
        val settled = System.currentTimeMillis() + 1500
        LiveTestSupport.waitFor { System.currentTimeMillis() > settled }
        assertTrue(home.categoryPanelVisible)
        assertTrue(home.recyclerCategories.hasFocus())
    }

    @Test
    fun railTakesAListGivenWhileTheLastOnesDiffRuns() {
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.categoryAdapter.categories.any { it.categoryName == "News" } }
        // Home coming back after a second playlist was added: its groups, then All playlists first,
        // the second list given while the first one's diff still runs.
        val withSecond = home.categoryAdapter.categories + listOf("World", "Music").map { Category("PL_CAT_9_$it", it, playlistId = 9L, originalCategoryId = it) }
        val withAll = listOf(Category("ALL_PLAYLISTS_HEADER", "All playlists", isAllChannelsPin = true)) + withSecond
        home.categoryAdapter.submitCategories(withSecond)
        home.categoryAdapter.submitCategories(withAll)
        val rail = home.recyclerCategories
        LiveTestSupport.waitFor { home.categoryAdapter.categories == withAll && !rail.hasPendingAdapterUpdates() && !rail.isLayoutRequested }
        val shown = (0 until rail.childCount).map { rail.getChildViewHolder(rail.getChildAt(it)) as app.home.channels.CategoryViewHolder }
        assertTrue(shown.isNotEmpty() && shown.all { withAll[it.bindingAdapterPosition] == it.category })
    }

    @Test
    fun launchAskingForTheStartupGroupOpensHomeOnIt() {
        // Settings -> General stores the group under its rail id; the app's launch asks home to open it.
        val kids = CatalogueCache(app).getCategories(playlistId)!!.first { it.categoryName == "Kids" }
        AccountPrefs(app).prefs.edit().putString("startup_live_group", "PL_CAT_${playlistId}_${kids.categoryId}").commit()
        val launch = Intent(app, TvHomeActivity::class.java).putExtra("extra_cold_start_idle", true).putExtra("extra_open_startup_group", true)
        val home = Robolectric.buildActivity(TvHomeActivity::class.java, launch).setup().get()
        LiveTestSupport.waitFor { home.selectedCategory != null }
        assertEquals("Kids", home.selectedCategory?.categoryName)
    }

    @Test
    fun backFromThePlayerLandsOnTheChannelPlayingNow_inItsGroup() {
        val controller = Robolectric.buildActivity(TvHomeActivity::class.java).setup()
        val home = controller.get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 }
        val preview = home.findViewById<TextView>(R.id.home_preview_title)
        val backFromThePlayer = { expected: String, group: String, inThePlayer: () -> Unit ->
            assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
            controller.pause().stop()
            inThePlayer()
            controller.restart().resume()
            LiveTestSupport.waitFor {
                home.selectedCategory?.categoryName == group && preview.text.toString() == expected &&
                    home.epgRowAdapter.rows.getOrNull(home.epgRowAdapter.focusedPosition)?.channel?.name == expected
            }
            assertEquals(expected, home.currentChannel?.name)
        }

        // OK twice on row 2 (the preview, then the player); Back lands on row 2, not row 1.
        val two = home.epgRowAdapter.rows[1].channel
        home.playChannel(two)
        home.playChannel(two)
        backFromThePlayer("Channel Two", "News") {}

        // In the player a zap goes on to a channel of another group (PlayerActivity.switchToChannel); Back shows that group on it.
        home.playChannel(two)
        val cartoons = runBlocking {
            ChannelCache.getInstance(app).getChannels(AppDatabase.getInstance(app).playlistDao().getById(playlistId)!!).first { it.name == "Cartoons" }
        }
        backFromThePlayer("Cartoons", "Kids") {
            PlaybackState.currentChannel = cartoons
            PlaybackState.lastPositionMs = cartoons.playlistId
            PlaybackState.lastErrorCode = cartoons.streamId
        }
    }

    @Test
    fun appearanceChangeShowsOnHomeAtOnce() {
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        LiveTestSupport.waitFor { home.recyclerEpgRows.findViewHolderForAdapterPosition(0) != null }

        // Settings -> Appearance turns the channel numbers off; Back returns RESULT_OK to home.
        home.findViewById<View>(R.id.home_nav_settings).performClick()
        val settings = shadowOf(home).nextStartedActivityForResult
        app.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE).edit().putBoolean("show_channel_numbers", false).commit()
        shadowOf(home).receiveResult(settings.intent, Activity.RESULT_OK, null)
        LiveTestSupport.waitFor {
            (home.recyclerEpgRows.findViewHolderForAdapterPosition(0) as? app.epg2.EpgChannelViewHolder)?.nameView?.visibility == View.GONE
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun navRailRightReturnsToTheShownGroup_upOnTheFirstButtonReachesThePreview() {
        ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java, "setInTouchMode",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        val news = home.viewModel.categories.value!!.first { it.categoryName == "News" }
        home.onCategoryActivated(news)
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.size == 2 && !home.categoryPanelVisible }
        val press = { id: Int, key: Int ->
            val button = home.findViewById<View>(id)
            button.requestFocus()
            button.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            button.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
            val settled = System.currentTimeMillis() + 1000
            LiveTestSupport.waitFor { System.currentTimeMillis() > settled }
        }

        // RIGHT from a rail button returns to the group shown (focused in the group rail), not the group level with the button.
        press(R.id.home_nav_profile, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(home.categoryPanelVisible)
        assertEquals(news.categoryId, home.selectedCategory?.categoryId)
        val focused = home.recyclerCategories.focusedChild
        assertEquals(home.categoryAdapter.indexOfCategory(news.categoryId), home.recyclerCategories.getChildAdapterPosition(focused))

        // UP on the first button reaches the preview.
        press(R.id.home_nav_search, KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(home.findViewById<View>(R.id.previewCard).isFocused)
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun eachHalfHourOfTheTimeHeaderStartsOverTheProgrammesStartingThen() {
        assertEachLabelStartsOverItsHalfHour(homeWithTimeHeader())
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun rightAlongARowPastItsRightEdgeScrollsTheRowsAndTheTimeHeaderWithThem() = rightAlongTheFirstRowPastItsRightEdge(homeWithTimeHeader())

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun aLaunchedHomeHasItsTimeHeader_andRightPastTheEdgeScrollsTheRows() = rightAlongTheFirstRowPastItsRightEdge(homeWithTimeHeader(fromSettings = false))

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun atTheHalfHourTheSecondChannelStaysFocusedAndPreviewed() {
        val home = homeWithTimeHeader()
        home.recyclerEpgRows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<EpgTimelineRowView>(R.id.epg_row).requestFocus()
        val preview = home.findViewById<TextView>(R.id.home_preview_title)
        LiveTestSupport.waitFor { preview.text.toString() == "Channel Two" }
        // The window is still the last half hour's: the refresh loop's next pass reloads the group.
        home.lastFocusTime -= 1800
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        LiveTestSupport.waitFor { home.epgRowAdapter.rows.firstOrNull()?.windowStartUnix == home.lastFocusTime }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(1, "Channel Two"), listOf(home.epgRowAdapter.focusedPosition, preview.text.toString()))
    }

    private fun rightAlongTheFirstRowPastItsRightEdge(home: TvHomeActivity) {
        val row = firstRow(home)
        row.requestFocus()
        // RIGHT along the row (the half-hour steps after its programmes) until the selection starts past the unscrolled row's right edge.
        repeat(20) {
            if (row.w(row.selectedStart()) < row.width) {
                row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                row.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The selected programme is in view, and the header's half hours still start over the scrolled cells.
        val x = row.w(row.selectedStart()) - row.scrollOffset
        assertTrue("$x px of ${row.width}", x in 0f..row.width.toFloat())
        assertEachLabelStartsOverItsHalfHour(home)
    }

    /** Home on News with its time header built over the rows, as back from Settings (RESULT_OK) builds it, or as launched. */
    private fun homeWithTimeHeader(fromSettings: Boolean = true): TvHomeActivity {
        runCatching { WorkManager.initialize(app, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        LiveTestSupport.waitFor { home.viewModel.categories.value.orEmpty().any { it.categoryName == "News" } }
        home.selectCategory(home.viewModel.categories.value!!.first { it.categoryName == "News" }, true, false, false)
        if (fromSettings) {
            home.findViewById<View>(R.id.home_nav_settings).performClick()
            shadowOf(home).receiveResult(shadowOf(home).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        val header = home.findViewById<LinearLayout>(R.id.home_time_header)
        LiveTestSupport.waitFor { header.childCount > 0 && !header.isLayoutRequested && home.recyclerEpgRows.findViewHolderForAdapterPosition(0) != null }
        return home
    }

    private fun firstRow(home: TvHomeActivity) =
        home.recyclerEpgRows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<EpgTimelineRowView>(R.id.epg_row)

    private fun assertEachLabelStartsOverItsHalfHour(home: TvHomeActivity) {
        val header = home.findViewById<LinearLayout>(R.id.home_time_header)
        val row = firstRow(home)
        fun left(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[0]
        for (i in 0 until header.childCount) {
            // The label's text starts over (just inside) the cell the row draws from its half hour on.
            val label = header.getChildAt(i) as TextView
            val offset = left(label) + label.paddingStart - (left(row) + row.w(home.lastFocusTime + i * 1800L) - row.scrollOffset)
            assertTrue("${label.text}: $offset px", offset in 0f..home.dpToPx(6f).toFloat())
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal-port")
    fun phoneGroupLongPressOpensItsOptions_behindThePin() {
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", false)
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val newsRow = {
            val found = ArrayList<View>()
            home.channelListContainer.findViewsWithText(found, "News", View.FIND_VIEWS_WITH_TEXT)
            found.firstOrNull { it.parent is androidx.recyclerview.widget.RecyclerView && it.isShown }
        }
        LiveTestSupport.waitFor { newsRow() != null }

        // A long press on a group opens its options.
        assertTrue(newsRow()!!.performLongClick())
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(found, "Group options", View.FIND_VIEWS_WITH_TEXT)
        assertTrue(found.isNotEmpty())

        // With group options locked in Parental controls, the PIN is asked for first.
        ShadowDialog.getLatestDialog().dismiss()
        ParentalPinStore(app).lockPrefs.edit().putBoolean("require_pin_group_options", true).commit()
        newsRow()!!.performLongClick()
        assertEquals(PinPromptActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
