package tv.mitalin.iptv.ui.home

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Job: the home screen's navigation bar opens each section; Recordings stays behind the
 * entitlement check and a section turned off in the appearance settings has no button.
 */
@RunWith(RobolectricTestRunner::class)
class HomeNavigationTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        LiveTestSupport.forgetEarlierApp()
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
    }

    @Test
    fun navBarOpensSections_recordingsGated_hiddenSectionHasNoButton() {
        app.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("show_section_sports", false).commit()
        val home = Robolectric.buildActivity(TvHomeActivity::class.java).setup().get()
        val started = { shadowOf(home).nextStartedActivity?.component?.className }

        home.findViewById<android.view.View>(R.id.home_nav_movies).performClick()
        assertEquals(VodBrowseActivity::class.java.name, started())
        home.findViewById<android.view.View>(R.id.home_nav_series).performClick()
        assertEquals(SeriesBrowseActivity::class.java.name, started())

        // Recordings opens only with a valid entitlement; without one the upsell shows instead.
        home.findViewById<android.view.View>(R.id.home_nav_recordings).performClick()
        assertNull(started())
        TestEntitlement.grant(app)
        home.findViewById<android.view.View>(R.id.home_nav_recordings).performClick()
        assertEquals(RecordingsActivity::class.java.name, started())

        // Sports is turned off, so the bar has no button for it.
        assertNull(home.findViewById<android.view.View>(R.id.home_nav_sports))
        assertNotNull(home.findViewById<android.view.View>(R.id.home_nav_channels))
    }
}
