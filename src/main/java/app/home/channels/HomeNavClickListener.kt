/*
 * Handles clicks on the home navigation, with action choosing what happens. Action 0 opens search
 * through an activity-result launcher, and 1 clears the category selection. Actions 2 to 7 open a
 * browse screen with no transition after saving the nav focus id, calling prepareForNavigation and
 * flagging a refresh. Action 7 first requires a valid entitlement, and any other value opens the
 * settings hub through the channel organiser launcher.
 */
package app.home.channels

import android.content.Intent
import android.view.View
import app.kotlin.SyncCoordinator
import app.ui.DialogHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class HomeNavClickListener(private val activity: TvHomeActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                // Called only when a callback is set.
                activity.onNonEpgModeClick?.invoke()
                activity.pendingCategoryScroll = true
                activity.pendingRefresh = true
                // Launched through searchLauncher so the result comes back to the activity, after
                // the scroll and refresh flags are set.
                activity.searchLauncher.launch(SyncCoordinator.searchIntent(activity))
            }
            1 -> activity.clearCategorySelection()
            2 -> {
                // Remembered so focus can return to the nav entry.
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, VodBrowseActivity::class.java))
                // Zero animation ids turn off the transition.
                activity.overridePendingTransition(0, 0)
            }
            3 -> {
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, SeriesBrowseActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            4 -> {
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, AddonsBrowseActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            5 -> {
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, ServersBrowseActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            6 -> {
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, SportsHubActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            7 -> {
                // Checked before any navigation state changes, so a failed check only shows the
                // upsell and leaves the flags untouched.
                val check = EntitlementManager(activity)
                if (!check.isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Live TV Recording")
                    return
                }
                activity.lastNavFocusId = R.id.home_nav_focus
                activity.prepareForNavigation()
                activity.pendingRefresh = true
                activity.startActivity(Intent(activity, RecordingsActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                // Covers every other action value, negative ones included; no nav focus id is
                // stored here.
                activity.pendingRefresh = true
                activity.channelOrganiserLauncher.launch(Intent(activity, SettingsHubActivity::class.java))
            }
        }
    }
}
