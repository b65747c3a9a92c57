/*
 * One click listener class serving many hub buttons: the integer action given at construction
 * picks which branch of onClick runs. Branches launch another screen, toggle an activity flag and
 * redraw, step the day, or open a picker or dialog. The home, video and add-on launches first set
 * focusIndex to the back button id. Both settings entries are gated by the active parental-control
 * policy, and two of the toggles by checkAvailable().
 */
package app.sports.hub

import android.content.Intent
import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity
import app.kotlin.AppHelpers

class SportsClickListener(
    private val activity: SportsHubActivity,
    private val action: Int,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val sharedActivity = this.activity

        when (action) {
            0 -> {
                sharedActivity.focusIndex = R.id.btn_back
                // Clear-top plus single-top returns to an existing home activity, clearing
                // whatever sits above it; the hub then finishes itself.
                sharedActivity.startActivity(
                    Intent(sharedActivity, TvHomeActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                )
                sharedActivity.finish()
            }
            1 -> sharedActivity.restoreFocusForArea()
            2 -> {
                sharedActivity.focusIndex = R.id.btn_back
                sharedActivity.startActivity(Intent(sharedActivity, VodBrowseActivity::class.java))
            }
            3 -> {
                sharedActivity.focusIndex = R.id.btn_back
                sharedActivity.startActivity(
                    Intent(sharedActivity, AddonsBrowseActivity::class.java)
                )
            }
            4 -> {
                // When the policy forbids settings, the click does nothing.
                val policy = ParentalControl(sharedActivity).activePolicy()
                if (policy.canAccessSettings) {
                    sharedActivity.buildSettingsPanel()
                }
            }
            5 -> {
                val policy = ParentalControl(sharedActivity).activePolicy()
                if (policy.canAccessSettings) {
                    sharedActivity.startActivity(
                        Intent(sharedActivity, SettingsHubActivity::class.java)
                    )
                }
            }
            // The profile switcher is opened with the "live" tag and two callbacks built around
            // the activity.
            6 -> AppHelpers.showProfileSwitcher(
                sharedActivity,
                "live",
                HubLeagueLambda(sharedActivity, 5),
                { HubSettingsLambda(sharedActivity, 8)() },

            )
            7 -> sharedActivity.buildSearchPane(false)
            // With checkAvailable() false nothing changes; otherwise the flag flips and the
            // toolbar and list are redrawn.
            8 -> if (sharedActivity.checkAvailable()) {
                sharedActivity.isRefreshing = !sharedActivity.isRefreshing
                sharedActivity.refreshToolbar()
                sharedActivity.refreshList()
            }
            9 -> {
                sharedActivity.backdropReady = !sharedActivity.backdropReady
                sharedActivity.refreshToolbar()
                sharedActivity.refreshList()
            }
            // Actions 10 and 14 step the day by -1 and +1.
            10 -> sharedActivity.changeDay(-1)
            // Clears the For You mode, the sport selection and focus mode, sets dayCache key 1 to
            // 1, then redraws.
            11 -> {
                sharedActivity.homeForYou = false
                sharedActivity.selectedSport = null
                sharedActivity.dayCache.put(1, 1)
                sharedActivity.focusMode = false
                sharedActivity.refreshToolbar()
                sharedActivity.refreshList()
            }
            12 -> sharedActivity.focusSelectedEvent()
            13 -> sharedActivity.openMatchDayPicker()
            14 -> sharedActivity.changeDay(1)
            15 -> {
                // Same toggle as action 9, but it redraws the sidebar buttons instead of the
                // toolbar.
                sharedActivity.backdropReady = !sharedActivity.backdropReady
                sharedActivity.renderSidebarButtons()
                sharedActivity.refreshList()
            }
            // Sidebar twin of action 8, with the same checkAvailable() gate.
            16 -> if (sharedActivity.checkAvailable()) {
                sharedActivity.isRefreshing = !sharedActivity.isRefreshing
                sharedActivity.renderSidebarButtons()
                sharedActivity.refreshList()
            }
            else -> sharedActivity.showFollowDialog(
                if (sharedActivity.preferences.hasPersonalisedInterests()) {
                    "Sports"
                } else {
                    "Teams"
                }
            )
        }
    }
}
