package app.settings

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import app.tracking.IntegrationsStore
import java.time.Duration
import java.util.concurrent.Executors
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
import org.robolectric.shadows.ShadowAlertDialog
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Job 5, Simkl: Settings > Other > tracking > "Connect Simkl" asks Simkl's device sign-in for a
 * code and polls it. The sign-in service is a plain stand-in that declines every poll, so the
 * dialog shows the code, then the refusal, and no pairing is stored.
 */
@RunWith(RobolectricTestRunner::class)
class SimklPairingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun paidAccount() {
        // The hub watches the guide sync in WorkManager; it is set up here when the manifest's
        // start-up provider has not done it already (Robolectric creates providers only on use).
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
    }

    private fun click(hub: SettingsHubActivity, key: String) {
        val row = hub.navViewsByKey[key]
        assertNotNull("row $key is on the page", row)
        row!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pairingShowsTheCodeAndThenTheRefusal() {
        val hub = Robolectric.buildActivity(SettingsHubActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        click(hub, "other")
        click(hub, "other:tracking")
        click(hub, "track:simkl:pair")

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)
        assertTrue(message.text.toString(), Regex("Open https://simkl.com/pin on your phone or computer and enter [A-Z0-9]{6}\\.").matches(message.text))

        // The first poll comes after the code's interval (5 s) and is declined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("Simkl access was declined. Close this dialog to try again.", message.text.toString())
        assertTrue(dialog.isShowing)
        assertNull(IntegrationsStore(context).loadSimklGrant(hub.profileManager.activeProfile))
    }
}
