package app.remoteconfig

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.settings.SettingsTab
import androidx.work.Configuration
import androidx.work.WorkManager
import java.time.Duration
import java.util.concurrent.Executors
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
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppUpdateManager

/**
 * Job 6, app update check: Settings > About > "Check for app update" asks the configured release
 * feed (https://downloads.app.example, here a loopback server) and shows what it answers, or that
 * the update hosts could not be reached.
 */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = FixedHostsServer()
    private lateinit var restore: () -> Unit

    @Before
    fun pointTheUpdateHostsAtTheLoopbackServer() {
        // The hub watches the guide sync in WorkManager; it is set up here when the manifest's
        // start-up provider has not done it already (Robolectric creates providers only on use).
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
        // The startup banner makes no check of its own here.
        context.getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE).edit().putBoolean("banner_enabled", false).commit()
        restore = FixedHostsServer.route(AppUpdateManager.httpClient, setOf(FEED_HOST), server.port)
    }

    @After
    fun putTheClientBack() {
        restore()
        server.close()
    }

    private fun texts(root: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (root is TextView) out.add(root.text.toString())
        if (root is ViewGroup) for (i in 0 until root.childCount) texts(root.getChildAt(i), out)
        return out
    }

    /** Opens About and runs "Check for app update"; returns once the page shows a status other than the pending one. */
    private fun checkForUpdate(): SettingsHubActivity {
        val hub = Robolectric.buildActivity(SettingsHubActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        hub.navViewsByKey["about"]!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsTab.ABOUT, hub.currentPage)
        hub.navViewsByKey["about:check_update"]!!.performClick()
        val end = System.currentTimeMillis() + 30_000L
        while (System.currentTimeMillis() < end && texts(hub.window.decorView).any { it.startsWith("Checking ") }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SettingsTab.MESSAGE, hub.currentPage)
        return hub
    }

    @Test
    fun aNewerReleaseOnTheReleaseFeedIsOfferedWithItsNotes() {
        server.put(FEED_HOST, "/apk-version.json", """{"versionName":"9.9.9","versionCode":999,"releaseNotes":"Faster guide"}""")

        val shown = texts(checkForUpdate().window.decorView)

        assertTrue(shown.toString(), "Update available: v9.9.9 (Build 999)" in shown)
        assertTrue("Faster guide" in shown)
        assertTrue("Download & Install Update (v9.9.9)" in shown)
        assertTrue(server.requests.contains("GET $FEED_HOST/apk-version.json"))
        // The next patch builds are probed on the feed host; none is there.
        assertTrue(server.requests.contains("HEAD $FEED_HOST/app-9.9.10-1000.apk"))
    }

    @Test
    fun unreachableUpdateHostsAreReportedAndTheForcedDownloadStaysOffered() {
        server.close()

        val hub = checkForUpdate()
        val shown = texts(hub.window.decorView)

        assertNotNull(shown.toString(), shown.firstOrNull { it.startsWith("Could not reach update manifest") })
        assertNotNull(hub.navViewsByKey["upd:force"])
    }

    private companion object {
        const val FEED_HOST = "downloads.app.example"
    }
}
