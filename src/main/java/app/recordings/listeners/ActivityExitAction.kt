/*
 * Runs one of three RecordingsActivity exits as a no-argument function, chosen by branch: 0
 * finishes, 1 brings the VOD browser forward and finishes without animation, and any other value
 * reloads the list.
 */
package app.recordings.listeners

import android.content.Intent
import tv.mitalin.iptv.ui.recordings.RecordingsActivity
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class ActivityExitAction(
    private val activity: RecordingsActivity,
    private val branch: Int,
) : () -> Unit {
    override fun invoke() {
        when (branch) {
            0 -> activity.finish()
            1 -> {
                // REORDER_TO_FRONT brings an existing VodBrowseActivity in the task to the front
                // rather than stacking a new one.
                val intent = Intent(activity, VodBrowseActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                activity.startActivity(intent)
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            else -> activity.reloadList()
        }
    }
}
