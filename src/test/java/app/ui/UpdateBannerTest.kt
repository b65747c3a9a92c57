/*
 * Tests how the update banner follows AppUpdater's state. Each test clears the banner preferences,
 * switches the banner setting off and resets _state to an empty BannerState. The banner is then
 * fed either by setting _state and idling the main looper, or by calling bindUpdateInfo directly.
 * The banner's visibility is read from progressBar, and the shown list collects each value that
 * the banner passes to its first callback.
 */
package app.ui

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.io.File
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
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.util.AppUpdater
import tv.mitalin.iptv.util.BannerState
import tv.mitalin.iptv.util.UpdateCheckResult

@RunWith(RobolectricTestRunner::class)
class UpdateBannerTest {

    /**
     * The offer used throughout; its version name "2.0" and code 200 produce the banner texts and
     * the ignored key "2.0-200" asserted below.
     */
    private val offered = UpdateCheckResult(true, "2.0", 200L, "1.0", 100L, "https://updates.example/app.apk")

    /**
     * The same preferences file in which the banner stores the ignored version, so the test can
     * read the key back.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A started screen with a banner in a fresh container; [shown] records what the banner reports. */
    private fun bannerOnScreen(shown: MutableList<Boolean>): UpdateBanner {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val banner = UpdateBanner(activity, FrameLayout(activity), { shown.add(it) }, {})
        idle()
        return banner
    }

    @Before
    fun noCheckAndNoUpdate() {
        // With the banner setting off the banner starts no check against the update host; it
        // still shows what AppUpdater's state offers.
        prefs().edit().clear().putBoolean("banner_enabled", false).commit()
        // BannerState is positional; every flag is false and every value null, so nothing is on
        // offer when a banner starts.
        AppUpdater._state.value = BannerState(false, null, false, false, null, null, false, null)
    }

    @Test
    fun offeredUpdateShowsAndIgnoreHidesItForThatVersion() {
        val shown = mutableListOf<Boolean>()
        val banner = bannerOnScreen(shown)
        assertEquals(View.GONE, banner.progressBar.visibility)

        // An offer together with a true third argument is what shows the banner; in the second
        // test, the same offer with false stays hidden.
        AppUpdater._state.value = BannerState(false, offered, true, false, null, null, false, null)
        idle()
        assertEquals(View.VISIBLE, banner.progressBar.visibility)
        assertEquals("Update available: v2.0", banner.titleView.text.toString())
        assertEquals("Installed: v1.0", banner.statusView.text.toString())

        banner.ignoreButton.performClick()
        idle()
        assertEquals(View.GONE, banner.progressBar.visibility)
        // One report for being shown by the state change, then one for being hidden by ignore.
        assertEquals(listOf(true, false), shown)
        assertEquals("2.0-200", prefs().getString("ignored_version_key", null))
    }

    @Test
    fun bannerStaysHiddenWithoutAnUpdateOrWhenNotToBeShown() {
        val shown = mutableListOf<Boolean>()
        val banner = bannerOnScreen(shown)
        banner.bindUpdateInfo(BannerState(false, offered, false, false, null, null, false, null))
        assertEquals(View.GONE, banner.progressBar.visibility)
        // Without an offer, a true third argument still leaves the banner hidden, and neither call
        // reports anything.
        banner.bindUpdateInfo(BannerState(false, null, true, false, null, null, false, null))
        assertEquals(View.GONE, banner.progressBar.visibility)
        assertTrue(shown.isEmpty())
    }

    @Test
    fun downloadDisablesUpdateAndADownloadedFileOffersInstall() {
        val banner = bannerOnScreen(mutableListOf())
        // Progress 0.4f with the fourth argument true reads as a download at 40%; the update
        // button is disabled and drops out of the focusable buttons.
        banner.bindUpdateInfo(BannerState(false, offered, true, true, 0.4f, null, false, null))
        assertEquals("Downloading… 40%", banner.statusView.text.toString())
        assertFalse(banner.updateButton.isEnabled)
        assertFalse(banner.getFocusableButtons().contains(banner.updateButton))

        val apk = File.createTempFile("update", ".apk")
        // A downloaded file with the download no longer running turns the button into Install and
        // enables it again.
        banner.bindUpdateInfo(BannerState(false, offered, true, false, 1f, apk, false, null))
        assertEquals("Install", banner.updateButton.text.toString())
        assertTrue(banner.updateButton.isEnabled)

        // An error text in the last argument replaces the status and sets the button back to
        // Update.
        banner.bindUpdateInfo(BannerState(false, offered, true, false, null, null, false, "Download failed"))
        assertEquals("Download failed", banner.statusView.text.toString())
        assertEquals("Update", banner.updateButton.text.toString())
        apk.delete()
    }
}
