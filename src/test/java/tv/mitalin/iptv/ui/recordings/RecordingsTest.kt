package tv.mitalin.iptv.ui.recordings

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.epg.EpgGuideActivity
import tv.mitalin.iptv.ui.epg.GuideTestViews
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * Recordings: a programme scheduled from the guide, and a finished recording listed, played,
 * exported and deleted. The screen is behind the entitlement check.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingsTest {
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

    /** The clickable view holding the text [text] (the text itself or the row around it). */
    private fun clickable(root: View, text: String): View {
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view: View? = checkNotNull(find(root)) { "no '$text'" }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        return checkNotNull(view)
    }

    @Test
    fun withoutEntitlementTheScreenOnlyOffersTheUpgrade() {
        val screen = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()
        assertNull(screen.findViewById<View>(R.id.recordings_list))
        assertNotNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun scheduleListPlayExportAndDelete() {
        TestEntitlement.grant(app)
        // The one-time notice about recording live streams was already dismissed for good.
        app.getSharedPreferences("recording_prefs", Context.MODE_PRIVATE).edit().putBoolean("recording_prompt_seen", true).commit()

        // The next programme on Channel One is scheduled from the guide's programme menu.
        // On TV the guide opens on the first group (Kids); News is picked in its group selector.
        val guide = Robolectric.buildActivity(EpgGuideActivity::class.java).setup().get()
        LiveTestSupport.waitFor { guide.loadedRows.isNotEmpty() }
        guide.groupSelectorLabel!!.performClick()
        GuideTestViews.click(ShadowDialog.getLatestDialog().window!!.decorView, "News (2)")
        LiveTestSupport.waitFor { guide.loadedRows.any { it.channel.name == "Channel One" } }
        val row = guide.loadedRows.first { it.channel.name == "Channel One" }
        val next = row.segments.mapNotNull { it.programme }.first { it.title == LiveTestSupport.NEXT_TITLE }
        guide.showProgrammeOptions(row.channel, next, next.startUnix, next.endUnix)
        LiveTestSupport.waitFor { guide.channelMenu.menuDialog?.isShowing == true }
        GuideTestViews.click(guide.channelMenu.menuDialog!!.window!!.decorView, guide.getString(R.string.menu_schedule_one_time_recording))
        LiveTestSupport.waitFor { RecordingStore(app).loadScheduled().any { it.title == LiveTestSupport.NEXT_TITLE } }

        // A finished recording, as the recording service leaves it.
        val file = File(app.filesDir, "evening.ts").apply { writeText("recorded stream") }
        val now = System.currentTimeMillis() / 1000L
        RecordingStore(app).saveRecording(Recording(42L, "Evening Film", "Channel One", file.path, now - 7200L, 1800L, file.length()), true)

        val screen = Robolectric.buildActivity(RecordingsActivity::class.java).setup().get()
        val texts = GuideTestViews.texts(screen.window.decorView)
        assertTrue(texts.any { it.startsWith(LiveTestSupport.NEXT_TITLE + " · Channel One") })
        assertTrue(texts.contains("Evening Film"))

        // The scheduled row asks before cancelling; the dialog's button cancels the recording.
        clickable(screen.window.decorView, texts.first { it.startsWith(LiveTestSupport.NEXT_TITLE + " · Channel One") }).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        LiveTestSupport.waitFor { RecordingStore(app).loadScheduled().none { it.title == LiveTestSupport.NEXT_TITLE } }

        // Playing opens the player on the file.
        clickable(screen.window.decorView, "Evening Film").performClick()
        val played = shadowOf(screen).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, played.component?.className)
        assertTrue(played.getStringExtra("extra_stream_url")!!.endsWith("/evening.ts"))

        // A long press offers the export; the result is told in a toast.
        clickable(screen.window.decorView, "Evening Film").performLongClick()
        GuideTestViews.click(ShadowDialog.getLatestDialog().window!!.decorView, "Export")
        LiveTestSupport.waitFor { ShadowToast.getTextOfLatestToast()?.contains("Movies") == true }

        // Deleting asks first, then removes the recording from the list.
        GuideTestViews.click(screen.window.decorView, screen.getString(R.string.delete))
        GuideTestViews.click(ShadowDialog.getLatestDialog().window!!.decorView, screen.getString(R.string.delete_recording_confirm))
        LiveTestSupport.waitFor { RecordingStore(app).loadRecordings().none { it.id == 42L } }
        assertTrue(GuideTestViews.texts(screen.window.decorView).none { it == "Evening Film" })
    }
}
