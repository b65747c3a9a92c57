/*
 * Drives the title detail activity under Robolectric against a local add-on stub. Each test checks
 * the activity's exposed state (episodes, seasons, watchedKeys, buttons) and the intents it
 * starts. Before each test the database and the add-on metadata cache are emptied and the stub's
 * catalogue is installed. open() keeps the activity controller so a test can later push the
 * activity through pause, stop, restart and resume. Asynchronous loading is awaited with waitFor
 * on a condition. Where the activity reloads state in the background, a test also waits a fixed
 * wall-clock interval before asserting, so that a later reload cannot overturn the value it
 * checks.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import app.tracking.TraktActivitiesState
import app.tracking.TraktPlaybackEntry
import app.tracking.TraktSyncCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerGlobal
import org.robolectric.util.ReflectionHelpers
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonStub.Companion.waitFor
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/** Job 2: title detail — episodes by season, mark watched, add to the library, trailer link. */
@RunWith(RobolectricTestRunner::class)
class AddonDetailTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * The tests read this instance back after the activity writes resume or library rows, and
     * startAddon empties its tables before each test.
     */
    private val db = AppDatabase.getInstance(app)
    private lateinit var addon: AddonStub
    /**
     * Kept from open() so a test can drive lifecycle steps later, as the back-from-streams test
     * does.
     */
    private lateinit var controller: ActivityController<AddonDetailActivity>

    @Before
    fun startAddon() {
        // Room refuses clearAllTables on the main thread, so it runs on the IO dispatcher and the
        // call blocks until it is done.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        // Without this, a title fetched or written by an earlier test could be served from memory
        // instead of from the stub.
        AddonMetaCache.clear()
        addon = AddonStub().apply { writeCatalog() }
        // Installing by the stub's manifest URL makes the repository resolve every title in these
        // tests through the stub.
        runBlocking { AddonRepository(AddonStore(app)).installAddon(addon.manifestUrl) }
    }

    @After
    fun stopAddon() = addon.close()

    /**
     * Passes type, id and name as extras; setup() takes the activity through create, start and
     * resume and makes it visible before returning it.
     */
    private fun open(type: String, id: String, name: String): AddonDetailActivity {
        val intent = Intent(app, AddonDetailActivity::class.java)
            .putExtra("extra_addon_type", type)
            .putExtra("extra_addon_id", id)
            .putExtra("extra_addon_name", name)
        controller = Robolectric.buildActivity(AddonDetailActivity::class.java, intent)
        return controller.setup().get()
    }

    /** The series on a TV without touch mode (the D-pad moves the focus), Play focused, its episodes bound. */
    private fun openSeriesOnATv(): AddonDetailActivity {
        // With the leanback feature declared and touch mode turned off through the window shadow,
        // focus follows D-pad key events as it does on a TV.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        ReflectionHelpers.callStaticMethod<Unit>(ShadowWindowManagerGlobal::class.java, "setInTouchMode",
            ReflectionHelpers.ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        val activity = open("series", "tt0000002", "The Show")
        // Key events are sent only once Play holds the focus and the first episode card is laid
        // out, so the focus has a place to move to.
        waitFor { activity.buttonPlay.isFocused && activity.recyclerEpisodes.findViewHolderForAdapterPosition(0) != null }
        return activity
    }

    @Test
    fun seriesShowsEpisodesAndMarksThemWatched() {
        val activity = open("series", "tt0000002", "The Show")
        // The show has three episodes over two seasons: episodes holds all three, while the
        // adapter holds only the selected season's two.
        waitFor { activity.episodes.size == 3 }
        assertEquals(listOf(1, 2), activity.seasons)
        // Season 1 is shown first, with its two episodes in order.
        assertEquals(listOf("Pilot", "Second"), activity.episodeAdapter.episodes.map { it.displayName })

        // Choosing an episode opens its streams.
        activity.openEpisodeStreams(activity.episodes[0], false)
        // nextStartedActivity returns the latest started intent and removes it, so each check sees
        // a fresh one.
        val streams = shadowOf(activity).nextStartedActivity
        assertEquals(AddonStreamsActivity::class.java.name, streams.component?.className)
        // An episode id is the series id, season and episode joined by colons, here series
        // tt0000002, season 1, episode 1.
        assertEquals("tt0000002:1:1", streams.getStringExtra("extra_addon_id"))

        // Marking the pilot watched records a finished resume row for it.
        AddonDetailActivity.toggleEpisodeWatched(activity, activity.episodes[0])
        assertTrue("1_1" in activity.watchedKeys)
        // The resume key is "addon_series_" followed by the episode id. The row is written
        // asynchronously, so the test waits for it before reading it.
        waitFor { runBlocking { db.resumeDao().getResumePoint("addon_series_tt0000002:1:1") } != null }
        val row = runBlocking { db.resumeDao().getResumePoint("addon_series_tt0000002:1:1") }!!
        assertEquals(1L, row.positionMs)
        assertEquals(1L, row.durationMs)
    }

    @Test
    fun markingAnEpisodeWatchedKeepsTheNextEpisodeWatched() {
        val activity = open("series", "tt0000002", "The Show")
        waitFor { activity.episodes.size == 3 }
        // The second episode is watched first (its successor is queued), then the pilot.
        AddonDetailActivity.toggleEpisodeWatched(activity, activity.episodes[1])
        // The row for season 2 episode 1 appearing shows that the first toggle has finished.
        waitFor { runBlocking { db.resumeDao().getResumePoint("addon_series_tt0000002:2:1") } != null }
        AddonDetailActivity.toggleEpisodeWatched(activity, activity.episodes[0])
        // That row going away again shows the pilot's toggle has run its course.
        waitFor { runBlocking { db.resumeDao().getResumePoint("addon_series_tt0000002:2:1") } == null }
        // One more second lets any remaining background write land before episode 2 is checked;
        // the !! below fails the test if its row was removed.
        val settled = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > settled }
        val second = runBlocking { db.resumeDao().getResumePoint("addon_series_tt0000002:1:2") }!!
        assertEquals("the second episode stays watched", 1L, second.durationMs)
    }

    @Test
    fun playFromStartOfAPausedEpisodeSendsNoResumePosition() {
        // Trakt holds the pilot paused at 40%.
        val pausedAt = System.currentTimeMillis() / 1000L
        // Seeds profile "Default" with a single playback entry: the pilot, season 1 episode 1 of
        // tt0000002, paused at 40% with a paused-at time in seconds.
        TraktSyncCache.saveState(app, "Default", emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptySet(), emptySet(),
            listOf(TraktPlaybackEntry(1L, "episode", 40f, pausedAt, "The Show", null, "tt0000002", null, 1, 1, "Pilot", null, null, null)),
            emptyList(), TraktActivitiesState(), 0L, 0L)
        // The Trakt cache outlives the test, so finally resets it to empty even when an assertion
        // fails.
        try {
            val activity = open("series", "tt0000002", "The Show")
            waitFor { activity.episodes.size == 3 }
            // Play resumes the pilot at 40%.
            activity.openOnTV()
            val resumed = shadowOf(activity).nextStartedActivity
            assertEquals("tt0000002:1:1", resumed.getStringExtra("extra_addon_id"))
            // The -1 default tells an absent resume extra apart from a real 0%.
            assertEquals(40f, resumed.getFloatExtra("extra_addon_resume_percent", -1f))
            // Play from start opens the same episode's streams without the resume position.
            activity.openOnTV(fromBeginning = true)
            val fromStart = shadowOf(activity).nextStartedActivity
            assertEquals("tt0000002:1:1", fromStart.getStringExtra("extra_addon_id"))
            assertFalse("play from start carries no resume position", fromStart.hasExtra("extra_addon_resume_percent"))
        } finally {
            TraktSyncCache.saveState(app, "Default", emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptySet(), emptySet(),
                emptyList(), emptyList(), TraktActivitiesState(), 0L, 0L)
        }
    }

    @Test
    fun onATvDownFromPlayFocusesTheSeasonChipThenItsFirstEpisode() {
        val activity = openSeriesOnATv()
        val window = activity.window.decorView
        // The first D-pad down goes to the decor view, and idling the main looper lets the focus
        // move before the chip is checked.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Season 1's chip keeps the focus", activity.recyclerSeasons.findViewHolderForAdapterPosition(0)!!.itemView.isFocused)
        // A second down must carry the focus from the season chip into that season's first episode
        // card.
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        waitFor { activity.recyclerEpisodes.findViewHolderForAdapterPosition(0)?.itemView?.isFocused == true }
    }

    @Test
    fun theBackArrowClosesThePage() {
        val activity = open("series", "tt0000002", "The Show")
        // Clicking the back arrow must finish the activity.
        activity.findViewById<View>(R.id.addon_detail_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun onATvBackFromAnEpisodesStreamsWithoutPlayingFocusesItsCardAgain() {
        val activity = openSeriesOnATv()
        // Position 1 is season 1's second episode, tt0000002:1:2.
        val card = activity.recyclerEpisodes.findViewHolderForAdapterPosition(1)!!.itemView
        card.requestFocus()
        card.performClick()
        assertEquals("tt0000002:1:2", shadowOf(activity).nextStartedActivity.getStringExtra("extra_addon_id"))
        // Back without playing: the card has the focus again, its season shown.
        controller.pause().stop().restart().resume()
        waitFor { activity.recyclerEpisodes.findViewHolderForAdapterPosition(1)?.itemView?.isFocused == true }
        // onResume reloads the progress twice (itself and through loadPlaybackState); the later reload keeps it there.
        activity.syncProgress()
        val settled = System.currentTimeMillis() + 1_000
        waitFor { System.currentTimeMillis() > settled }
        assertTrue("the episodes are shown", activity.episodesVisible)
        assertTrue("the card has the focus", activity.recyclerEpisodes.findViewHolderForAdapterPosition(1)!!.itemView.isFocused)
    }

    @Test
    fun markingTheSeriesWatchedKeepsItsButtonWatched() {
        val activity = open("series", "tt0000002", "The Show")
        waitFor { activity.episodes.size == 3 }
        // The toast confirms the toggle ran; the two-second wait then covers its background reload
        // of the state.
        activity.toggleWatched()
        waitFor { ShadowToast.getTextOfLatestToast() == "Series marked as watched" }
        // The toggle then reloads the state (in the background) from the stored episodes.
        val reloaded = System.currentTimeMillis() + 2_000
        waitFor { System.currentTimeMillis() > reloaded }
        assertTrue(activity.watched)
        assertEquals("\u2713 Watched", activity.buttonWatched.text.toString())
    }

    @Test
    fun movieGoesToTheLibraryAndOpensItsTrailer() {
        val activity = open("movie", "tt0000001", "First Film")
        // The detail is loaded once its name matches the film's.
        waitFor { activity.detail?.name == "First Film" }

        activity.buttonLibrary.performClick()
        // The library row is keyed by addonContentId of the type and id, and it is written
        // asynchronously.
        waitFor { runBlocking { db.addonLibraryDao().contains(addonContentId("movie", "tt0000001")) } }

        activity.buttonTrailer.performClick()
        // The trailer opens as an ACTION_VIEW intent whose data is the YouTube watch URL.
        val trailer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, trailer.action)
        assertEquals("https://www.youtube.com/watch?v=abc123", trailer.dataString)
    }

    @Test
    fun anAiredEpisodeDatedWithAnOffsetWithoutAColonIsPlayable() {
        // The release date carries a "+0000" offset with no colon. The Play label naming S1 E1
        // shows that the date was read and the episode counted as aired.
        addon.write("metas/series/tt0000004.json",
            """{"id":"tt0000004","type":"series","name":"Offset Show",
               "videos":[{"id":"tt0000004:1:1","title":"Pilot","season":1,"episode":1,"released":"2001-01-01T00:00:00+0000"}]}""")
        val activity = open("series", "tt0000004", "Offset Show")
        waitFor { activity.buttonPlay.text.contains("S1") }
        assertEquals("Play S1 E1", activity.buttonPlay.text.toString())
    }
}
