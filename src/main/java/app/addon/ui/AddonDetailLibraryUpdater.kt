/*
 * Checks on the IO dispatcher whether this item's content id is in the local library, then sets
 * the detail screen's library button label. Because withContext resumes on the caller's dispatcher
 * before the button is changed, run() assumes it is called from a coroutine on the main thread.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.util.DisplayHelper

/** Checks library membership off the main thread, then updates the library button label. */
class AddonDetailLibraryUpdater(
    private val activity: AddonDetailActivity,
    private val addonId: String, private val mediaType: String,
    private val metaId: String, private val metaDetail: MetaDetail,
) {
    suspend fun run() {
        val inLib = withContext(Dispatchers.IO) {
            // The lookup key comes from addonContentId(mediaType, metaId), so the same meta id
            // under a different media type counts as a different library entry.
            AppDatabase.getInstance(activity).addonLibraryDao()
                .contains(addonContentId(mediaType, metaId))
        }
        // The screen can close while the query runs, so views of a finishing or destroyed activity
        // are not touched.
        if (activity.isFinishing || activity.isDestroyed) return
        // Non-TV devices in portrait get a short label with a check or plus sign. All other cases
        // use the string resources.
        activity.buttonLibrary.text = if (DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)) {
                                          if (inLib) "✓ Library" else "+ Library"
                                      } else activity.getString(if (inLib) R.string.addon_in_library else R.string.addon_add_to_library)
    }
}
