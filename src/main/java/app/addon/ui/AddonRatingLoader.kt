/*
 * Loads profile items for one addon and turns them into one rating line on the detail screen,
 * joining up to three present parts with a bullet separator. A null load result leaves the screen
 * untouched.
 */
package app.addon.ui

import android.view.View
import app.tracking.ScrobbleSync
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonRatingLoader(private val activity: AddonDetailActivity, private val addonId: String, private val fallbackTitle: String?) {

    suspend fun invoke() {
        val best = ScrobbleSync.loadProfileItems(activity, addonId) ?: return
        // Activity могла закрыться, пока шла загрузка.
        if (activity.isFinishing || activity.isDestroyed) return
        // A non-blank fallbackTitle wins; a null or blank one falls back to imdbRating.
        val tmdb = fallbackTitle?.takeIf { it.isNotBlank() } ?: best.imdbRating
        val parts = buildList {
            AddonDetailActivity.formatRating(tmdb).takeIf { it.isNotBlank() }?.let { add(it) }
            // toInt truncates, so 87.9 shows as 87%.
            best.rottenTomatoesRating?.let { add("🍅 ${it.toInt()}%") }
            best.metacriticRating?.let { add("MC ${it.toInt()}") }
        }
        // With no parts, the rating view keeps its previous text and visibility.
        if (parts.isNotEmpty()) {
            activity.textRating.text = parts.joinToString("  •  ")
            activity.textRating.visibility = View.VISIBLE
        }
    }
}
