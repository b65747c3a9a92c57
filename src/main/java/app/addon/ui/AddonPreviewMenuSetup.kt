/*
 * Sets up the watchlist and watched rows of an addon preview menu. It reads the add-on library and
 * resume rows on the IO dispatcher, then gives each row a label and a toggle action that match the
 * stored state. A series counts as watched only when its finished episode rows reach the cached
 * episode count. A movie counts as watched when its own resume row is finished. isFinishedMark
 * decides whether a row is finished.
 */
package app.addon.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.isSeriesType
import app.playlists.OptionHandle
import tv.mitalin.iptv.data.db.AppDatabase

internal class AddonPreviewMenuSetup(
    private val host: ContentMenuBuilder,
    private val meta: MetaPreview,
    private val addRow: OptionHandle,
    private val watchRow: OptionHandle,
    private val contentKey: String
) {
    suspend fun run() {
        val context = host.context
        val prefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val profileId = prefs.getString("active_profile", "Default") ?: "Default"

        val isSeries = isSeriesType(meta.type)
        val detailMeta = AddonMetaCache.get(meta.type, meta.id)

        val reactions = withContext(Dispatchers.IO) {
            val db = AppDatabase.getInstance(context)
            // The watchlist of the add-on screens is the add-on library.
            val inWatchlist = db.addonLibraryDao().contains(contentKey)
            if (isSeries) {
                // With no cached meta the total is 0, so a series is never shown as watched.
                val totalEpisodes = detailMeta?.videos?.size ?: 0
                // Watched episodes are the finished resume rows of the show ("<key>:<s>:<e>").
                val watchedCount = db.resumeDao().getAllByPrefix("$contentKey:").count { it.isFinishedMark() }
                // Example: 10 cached episodes with 10 finished rows gives true; with 9 finished
                // rows it gives false.
                val isWatched = totalEpisodes > 0 && watchedCount >= totalEpisodes
                Pair(inWatchlist, isWatched)
            } else {
                // A missing resume row counts as not watched.
                val isWatched = db.resumeDao().getResumePoint(contentKey)?.isFinishedMark() == true
                Pair(inWatchlist, isWatched)
            }
        }

        val (inWatchlist, isWatched) = reactions

        val addText = if (inWatchlist) context.getString(R.string.detail_in_watchlist) else context.getString(R.string.detail_add_watchlist)
        // The lambda captures the state read when the menu was built, so the toggle gets that
        // state and not a fresh read.
        addRow.setAction({ host.toggleWatchlist(meta, contentKey, inWatchlist) }, addText)

        val watchText = if (isWatched) context.getString(R.string.detail_mark_unwatched) else context.getString(R.string.detail_mark_watched)
        watchRow.setAction({ host.toggleWatched(meta, contentKey, isWatched) }, watchText)
    }
}

/** The 1/1 "marked watched" marker, or a row played to 90% or more. */
internal fun tv.mitalin.iptv.data.db.ResumePlaybackEntity.isFinishedMark(): Boolean =
    (positionMs == 1L && durationMs == 1L) || (durationMs > 0L && positionMs * 100L / durationMs >= 90L)
