/*
 * Removes addon resume rows one at a time by content id, after listing those whose id starts with
 * the addon prefix; the toast appears only after every delete in the loop has finished.
 */
package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

/**
 * Deletes every addon resume point, then confirms with a toast.
 */
internal class ClearContinueWatchingJob(
    private val activity: AddonSettingsActivity
) {
    suspend fun run() {
        val db = AppDatabase.getInstance(activity)
        val resumeDao = db.resumeDao()
        resumeDao.getRecentByPrefix("addon_")
            .forEach { resumeDao.deleteByContentId(it.contentId) }
        Toast.makeText(activity, "Continue watching cleared", Toast.LENGTH_SHORT).show()
    }
}
