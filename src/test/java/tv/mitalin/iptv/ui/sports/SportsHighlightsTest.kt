/*
 * Checks the Highlights flow under Robolectric. SportsHubActivity.playHighlight must start
 * SportsVideoActivity with the clip's id as an extra. That intent then builds a fresh
 * SportsVideoActivity, and the tests check whether it plays, reloads its player after a pause, or
 * finishes under a stricter saved parental policy. openHighlight is the shared first step of the
 * three video tests. The @After hook restores the Default policy and clears the entitlement, so
 * saved state does not pass from one test to the next.
 */
package tv.mitalin.iptv.ui.sports

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.TestEntitlement
import tv.mitalin.iptv.data.sports.SportsHighlightCard

/** Job 4: the Highlights tab lists the chosen day's clips; one opens in SportsVideoActivity, which plays it only where the parental policy allows external video. */
@RunWith(RobolectricTestRunner::class)
class SportsHighlightsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * One highlight card. Only its second value, the video id, is asserted on below, both in the
     * launch intent and in the video screen.
     */
    private val card = SportsHighlightCard(
        "ESPN:1001", "dQw4w9WgXcQ", "Arsenal v Chelsea", "Premier League", "Soccer", "2026-05-01",
        "https://i.ytimg.com/vi/dQw4w9WgXcQ/hqdefault.jpg",
    )

    /**
     * Runs after every test, failing ones included. ParentalControl and EntitlementManager persist
     * to app storage, which outlives each activity, so without this the maxAge = 12 policy or a
     * granted entitlement would reach later tests.
     */
    @After
    fun resetPolicy() {
        ParentalControl(app).savePolicy("Default", ParentalPolicy())
        EntitlementManager(app).clearEntitlement()
    }

    /**
     * Builds the hub, asks it to play the card, and returns the intent it launched, so each test
     * can build SportsVideoActivity from exactly what the hub sent. The asserts fail at once if
     * another screen was started or the video id was dropped.
     */
    private fun openHighlight(): Intent {
        val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
        hub.playHighlight(card)
        val started = shadowOf(hub).nextStartedActivity
        assertEquals(SportsVideoActivity::class.java.name, started.component?.className)
        assertEquals("dQw4w9WgXcQ", started.getStringExtra(SportsVideoActivity.EXTRA_VIDEO_ID))
        return started
    }

    @Test
    fun aHighlightPlaysInTheVideoScreen() {
        val video = Robolectric.buildActivity(SportsVideoActivity::class.java, openHighlight()).setup().get()
        assertFalse(video.isFinishing)
        assertEquals("dQw4w9WgXcQ", video.videoId)
    }

    @Test
    fun aHighlightPausedWithoutStoppingLoadsItsPlayerAgainOnResume() {
        val controller = Robolectric.buildActivity(SportsVideoActivity::class.java, openHighlight()).setup()
        // A dialog or system prompt over the screen pauses it without stopping it.
        controller.pause().resume()
        // After pause then resume, the WebView's last load must be the embed of this id with
        // playsinline=1 and autoplay=0. A pause alone must be enough to bring the player back.
        assertEquals(
            "https://www.youtube-nocookie.com/embed/dQw4w9WgXcQ?playsinline=1&autoplay=0",
            shadowOf(controller.get().webView).lastLoadedUrl,
        )
    }

    @Test
    fun theParentalPolicyKeepsExternalVideoClosed() {
        // With maxAge = 12 saved under "Default", the video screen must end itself during setup
        // instead of showing the clip.
        ParentalControl(app).savePolicy("Default", ParentalPolicy(maxAge = 12))
        val video = Robolectric.buildActivity(SportsVideoActivity::class.java, openHighlight()).setup().get()
        assertTrue(video.isFinishing)
    }

    @Test
    fun theHighlightsTabFollowsTheDay() {
        // Granted before the hub is built; resetPolicy clears it afterwards.
        TestEntitlement.grant(app)
        SportsStub().use { feed ->
            val hub = Robolectric.buildActivity(SportsHubActivity::class.java).setup().get()
            feed.bridge(hub)
            // SportsStub.DAY has no finished match with a clip, so the empty message comes first
            // and the clip appears only one day back.
            hub.currentDay = SportsStub.DAY
            hub.switchTab("Highlights")
            waitFor { hub.window.decorView.texts().firstOrNull { it == "No highlights on this day." } }
            // The day before holds the finished match and its video.
            hub.changeDay(-1)
            waitFor { hub.window.decorView.texts().firstOrNull { it == "Arsenal vs Chelsea · Premier League" } }
        }
    }

    /**
     * Flattens the view tree depth-first, parent before children, into the text of every TextView
     * it meets.
     */
    private fun View.texts(): List<String> =
        (if (this is TextView) listOf(text.toString()) else emptyList()) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()
}
