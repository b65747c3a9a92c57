package app.addon.ui

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Deletes the resume point of the content shown in the detail screen.
 */
internal class ClearAddonResumeJob(
    private val activity: AddonDetailActivity
) {
    suspend fun run() {
        // The key carries the addon_ prefix, so clearing continue watching also removes it.
        AppDatabase.getInstance(activity).resumeDao().deleteByContentId(
            "addon_${activity.contentType}_${activity.contentId}"
        )
    }
}
