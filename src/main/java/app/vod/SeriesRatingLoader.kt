/*
 * Builds one rating line for the series detail screen from the item's own rating plus profile data
 * fetched through ScrobbleSync, and shows it on the activity's rating text.
 */
package app.vod

import android.view.View
import app.tracking.ScrobbleSync
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SeriesRatingLoader(
    private val activity: SeriesDetailActivity,
    private val metaAddonId: String,
    private val item: SeriesItem
) {
    suspend fun load() {
        val rtData = ScrobbleSync.loadProfileItems(activity, metaAddonId) ?: return
        // Checked after the suspending fetch, because the activity may have closed while it ran.
        if (activity.isFinishing || activity.isDestroyed) return

        // Use supplemented rating when item has none
        val rating = item.rating?.takeIf { !it.isBlank() } ?: rtData.imdbRating
        val parts = ArrayList<String>()
        SeriesDetailActivity.formatRating(rating).takeIf { !it.isBlank() }?.let { parts.add(it) }
        // toInt truncates, so a value of 87.6 shows as 87%.
        rtData.rottenTomatoesRating?.let { parts.add("\uD83C\uDF45 ${it.toInt()}%") }
        rtData.metacriticRating?.let { parts.add("MC ${it.toInt()}") }
        // With no parts, textRating keeps whatever text and visibility it already had.
        if (parts.isNotEmpty()) {
            activity.textRating.text = parts.joinToString("  •  ")
            activity.textRating.visibility = View.VISIBLE
        }
    }
}
