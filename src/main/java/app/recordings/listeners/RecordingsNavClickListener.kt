/*
 * Routes a nav bar click by its section code. Codes 4 to 8 open another browse screen and finish
 * this one without a transition. Codes 0 and 2 open settings or search on top of it, and code 1
 * just closes it. Code 3 clears playback and reloads later, and any other code opens the sports
 * hub.
 */
package app.recordings.listeners

import android.content.Intent
import android.view.View
import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class RecordingsNavClickListener(
    private val activity: RecordingsActivity,
    private val section: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (section) {
            4 -> {
                // Home is brought forward with CLEAR_TOP and SINGLE_TOP, so an existing instance
                // in the task is reused and screens above it are dropped. It is also told the user
                // came from another section.
                activity.startActivity(Intent(activity, TvHomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("extra_from_other_section", true))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            5 -> {
                activity.startActivity(Intent(activity, VodBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            6 -> {
                activity.startActivity(Intent(activity, SeriesBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            7 -> {
                activity.startActivity(Intent(activity, AddonsBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            8 -> {
                activity.startActivity(Intent(activity, ServersBrowseActivity::class.java))
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            2 -> {
                activity.startActivity(SyncCoordinator.searchIntent(activity))
            }
            0 -> {
                activity.startActivity(Intent(activity, SettingsHubActivity::class.java))
            }
            3 -> {
                ChannelHelper.clearPlayback(activity)
                // Reloads the list through RecordingsFocusRunnable id 1, posted 350 ms later on
                // the activity's handler.
                activity.handler.postDelayed(RecordingsFocusRunnable(activity, 1), 350)
            }
            1 -> {
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            else -> {
                // Unlike the browse codes, this leaves the recordings screen open beneath the
                // sports hub.
                activity.startActivity(Intent(activity, SportsHubActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
