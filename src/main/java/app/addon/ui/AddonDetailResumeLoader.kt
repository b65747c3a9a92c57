/*
 * Decides whether the opened addon title counts as watched and can be resumed, then refreshes the
 * detail screen's play and watched buttons. The lookups run on the IO dispatcher under the active
 * profile, which falls back to "Default".
 */
package app.addon.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonDetailResumeLoader(
    private val activity: AddonDetailActivity,
) {
    suspend fun load() {
        val prefs = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val profileName = prefs.getString("active_profile", "Default") ?: "Default"
        val (entry, isWatched, playbackItem) =
            withContext(Dispatchers.IO) {
                AddonResumeLoader(activity, profileName).load()
            }
        // The activity may have closed during the IO work, so its state is left untouched in that
        // case.
        if (activity.isFinishing || activity.isDestroyed) return
        // Watched at 92% played, when position and duration are both 1, or per the sync state
        activity.watched =
            (entry != null && entry.durationMs > 0L && entry.positionMs * 100L / entry.durationMs >= 92L ||
                (entry != null && entry.positionMs == 1L && entry.durationMs == 1L) ||
                isWatched)
        // Example: position 46000 of 50000 gives 4600000 / 50000 = 92, so watched is true and no
        // resume is offered.
        activity.resumeAvailable = !activity.watched && (entry != null && entry.positionMs > 0L || playbackItem != null)
        activity.updatePlayButton()
        activity.updateWatchedButton()
    }
}
