package tv.mitalin.iptv.ui.player

import android.content.Context
import android.content.Intent
import app.player.saveResumeCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.data.PanelStub
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.LiveTestSupport
import tv.mitalin.iptv.util.PlaybackState

/** Job: where a title stopped is saved, and opening it again resumes there. */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var panel: PanelStub

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { AppDatabase.getInstance(app).clearAllTables() }
        LiveTestSupport.forgetEarlierApp()
        TestEntitlement.install()
        TestEntitlement.cloudSyncOff(app)
        panel = PanelStub()
        LiveTestSupport.fillPanel(panel)
        // No file is served for the title: the player keeps the position it is given while it waits
        // for it. (Bytes it cannot parse would send it to its format fallback, which starts over.)
    }

    @After
    fun tearDown() {
        PlaybackState.release(false)
        panel.close()
    }

    @Test
    fun stopPointIsSavedAndResumed() {
        val intent = Intent(app, PlayerActivity::class.java)
            .putExtra("extra_stream_url", "${panel.base}/movie/user/pass/1.mp4")
            .putExtra("extra_channel_name", "Film A")
            .putExtra("extra_content_id", "vod_1")
        val first = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()

        // What the player saves when it stops: 2 minutes into a 10-minute title.
        runBlocking { saveResumeCoroutine(first, "vod_1", 600_000L, 120_000L) }
        val saved = runBlocking { AppDatabase.getInstance(app).resumeDao().getResumePoint("vod_1") }!!
        assertEquals(120_000L, saved.positionMs)
        assertEquals(600_000L, saved.durationMs)
        assertEquals("Film A", saved.title)

        // Opening the title again starts where it stopped.
        val second = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        LiveTestSupport.waitFor { second.player?.currentPosition == 120_000L }
    }
}
