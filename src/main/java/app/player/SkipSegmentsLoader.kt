/*
 * Fetches skip intervals for a title or episode and installs them on the activity, doing nothing
 * if the activity finished or was destroyed while the fetch ran.
 */
package app.player

import tv.mitalin.iptv.addon.SkipSegmentsClient
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class SkipSegmentsLoader(
    private val activity: AddonPlayerActivity,
    private val itemId: String?,
    private val imdbId: String?,
    private val type: String,
    private val isSeries: Boolean,
    private val seasonNumber: Int,
    private val episodeNumber: Int,
) {
    suspend fun load() {
        val intervals = SkipSegmentsClient.resolveAndFetch(
            activity,
            itemId,
            imdbId,
            type,
            isSeries,
            seasonNumber,
            episodeNumber,
        )
        if (activity.isFinishing || activity.isDestroyed) return
        // These fields are reset before updateSkipOverlay, so the overlay is rebuilt from the new
        // intervals with the pending intro-skip flag turned off.
        activity.skipIntervals = intervals
        activity.introSkipPending = false
        activity.subtitleIds.clear()
        activity.updateSkipOverlay()
    }
}
