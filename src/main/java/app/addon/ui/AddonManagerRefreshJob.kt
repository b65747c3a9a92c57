package app.addon.ui

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

/**
 * Runs [AddonRefreshTask] off the main thread, then re-enables the refresh button,
 * shows the result toast and refreshes the status, unless the activity is finishing.
 */
class AddonManagerRefreshJob(
    val activity: AddonManagerActivity,
) {
    suspend fun run() {
        // Suspends until the refresh finishes on the IO pool, then resumes on the caller's
        // dispatcher for the view updates below.
        withContext(Dispatchers.IO) {
            AddonRefreshTask(activity)
        }
        if (activity.isFinishing) return
        activity.buttonRefresh.setText(activity.getString(R.string.addon_refresh))
        activity.buttonRefresh.isEnabled = true
        Toast.makeText(
            activity, R.string.addon_refresh_done,
            Toast.LENGTH_SHORT,
        ).show()
        activity.showStatus()
        // Focus is requested after re-enabling, since a disabled view does not take focus.
        activity.buttonRefresh.requestFocus()
    }
}
