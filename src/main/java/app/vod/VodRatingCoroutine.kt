/*
 * Shows the detail screen's rating line from ScrobbleSync profile data, joining up to three parts
 * with bullets; nothing changes if no data comes back, the activity is closing, or every part is
 * missing.
 */
package app.vod

import android.view.View
import app.tracking.ScrobbleSync
import tv.mitalin.iptv.ui.vod.VodDetailActivity

suspend fun vodRatingCoroutine(`$this`: VodDetailActivity, streamId: String, year: String?) {
    val merged = ScrobbleSync.loadProfileItems(`$this`, streamId) ?: return@vodRatingCoroutine
    if (`$this`.isFinishing || `$this`.isDestroyed) return@vodRatingCoroutine
    // A null or blank year falls back to merged.imdbRating.
    val year = year?.takeUnless { it.isBlank() } ?: merged.imdbRating
    val parts = mutableListOf<String>()
    val mdbList = VodDetailActivity.formatRating(year).takeUnless { it.isBlank() }
    mdbList?.let { parts += it }
    merged.rottenTomatoesRating?.let { parts += "\uD83C\uDF45 ${it.toInt()}%" }
    merged.metacriticRating?.let { parts += "MC ${it.toInt()}" }
    if (parts.isNotEmpty()) {
        `$this`.textRating.text = parts.joinToString("  •  ")
        `$this`.textRating.visibility = View.VISIBLE
    }
}
