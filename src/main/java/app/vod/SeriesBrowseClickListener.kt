/*
 * Handles the navigation buttons of SeriesBrowseActivity, with kind choosing the destination.
 * Sports, settings and search open on top, leaving this activity on the back stack. The others
 * finish it, and all of those except recordings pass 0, 0 to overridePendingTransition to switch
 * with no animation. Any kind above 6 opens the addons screen.
 */
package app.vod

import android.content.Intent
import android.view.View
import app.ui.DialogHelper
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.search.SearchActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

internal class SeriesBrowseClickListener(
    private val activity: SeriesBrowseActivity,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                activity.startActivity(Intent(activity, SportsHubActivity::class.java))
            }
            1 -> {
                activity.startActivity(Intent(activity, ServersBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            2 -> {
                // Recordings require a valid entitlement; without one, an upsell dialog is shown
                // and this activity stays open.
                if (!EntitlementManager(activity).isEntitlementValid()) {
                    DialogHelper.showPremiumUpsell(activity, "Live TV Recording")
                    return
                }
                activity.startActivity(Intent(activity, RecordingsActivity::class.java))
                activity.finish()
            }
            3 -> {
                activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            4 -> {
                activity.startActivity(Intent(activity, SearchActivity::class.java))
            }
            5 -> {
                // CLEAR_TOP with SINGLE_TOP reuses a home instance already on the stack instead of
                // stacking a new one, and the boolean extra is set for the home screen to read.
                activity.startActivity(
                    Intent(activity, TvHomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("extra_from_other_section", true),
                )
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            6 -> {
                activity.startActivity(Intent(activity, VodBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                activity.startActivity(Intent(activity, AddonsBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
