/*
 * Robolectric tests for the profile picker opened from the settings hub. The setup grants the
 * entitlement, turns cloud sync off, resets the settings write time and adds a "Kids" profile. One
 * test opens the picker through AppHelpers.showProfileSwitcher, finds the "Kids" tile by its
 * label, clicks it and polls the main looper until the repository and the dialog show the switch.
 * The other clears the entitlement and checks that no picker page appears and the default profile
 * stays active. The helpers search a view tree for an exact text.
 */
package app.profile

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import app.kotlin.AppHelpers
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
import org.robolectric.shadows.ShadowDialog
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Job 3: the profile picker switches profiles; more than one profile needs the entitlement. */
@RunWith(RobolectricTestRunner::class)
class ProfilePickerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun paidAccountWithTwoProfiles() {
        // The hub watches the guide sync in WorkManager; it is set up here when the manifest's
        // start-up provider has not done it already (Robolectric creates providers only on use).
        runCatching { WorkManager.initialize(context, Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()) }
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
        IptvSettings.lastWriteMillis = 0L
        // "Kids" is the tile the first test clicks.
        ProfileRepository(context).addProfile("Kids")
    }

    /**
     * Polls for up to 30 s: each round advances the main looper 100 ms so posted and delayed work
     * runs, then sleeps 20 ms so background threads can move on. On timeout it returns without
     * failing and the assertions after it report.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000L
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first in child order; the first view whose whole text equals text wins.
     */
    private fun textOf(root: View, text: String): View? {
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) textOf(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The clickable tile that holds the label [name]. */
    private fun tileOf(root: View, name: String): View {
        // Climbs from the label to the first clickable view, the label included; the !! throws if
        // the label is missing or nothing above it is clickable.
        var view: View? = textOf(root, name)
        while (view != null && !view.isClickable) view = view.parent as? View
        return view!!
    }

    /**
     * setup() runs the activity through its start-up lifecycle, so it is resumed and visible.
     */
    private fun openHub(): SettingsHubActivity =
        Robolectric.buildActivity(SettingsHubActivity::class.java).setup().get()

    @Test
    fun choosingAProfileSwitchesToIt() {
        val hub = openHub()
        var switchedTo: String? = null
        // The listener records the chosen profile cast to String?; the last callback does nothing.
        AppHelpers.showProfileSwitcher(hub, "settings", { profile -> switchedTo = profile as String? }, {})
        val dialog = ShadowDialog.getLatestDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        val page = dialog.window!!.decorView
        assertNotNull(textOf(page, "Who's Watching?"))
        tileOf(page, "Kids").performClick()
        // Both conditions are polled, because the switch and the dialog's dismissal only happen as
        // the main looper runs.
        waitFor { ProfileRepository(context).getActiveProfile() == "Kids" && !dialog.isShowing }
        assertEquals("Kids", ProfileRepository(context).getActiveProfile())
        assertEquals("Kids", switchedTo)
    }

    @Test
    fun withoutTheEntitlementThePickerStaysClosed() {
        // Undoes the grant made in the setup.
        EntitlementManager(context).clearEntitlement()
        val hub = openHub()
        // Taken before the call, so a dialog left from earlier does not count as the picker.
        val before = ShadowDialog.getLatestDialog()
        AppHelpers.showProfileSwitcher(hub, "settings", null, {})
        val after = ShadowDialog.getLatestDialog()
        // No picker dialog; the premium offer is shown instead.
        assertTrue(after == null || after === before || textOf(after.window!!.decorView, "Who's Watching?") == null)
        assertEquals(ProfileRepository.DEFAULT, ProfileRepository(context).getActiveProfile())
    }
}
