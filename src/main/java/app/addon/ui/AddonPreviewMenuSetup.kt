package app.addon.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.isSeriesType

internal class AddonPreviewMenuSetup(
    private val host: AddonDetailMenuHost,
    private val meta: MetaPreview,
    private val addRow: SectionRow,
    private val watchRow: SectionRow,
    private val contentKey: String
) {
    suspend fun run() {
        val context = host.context
        val prefs = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        // Falls back to "Default" when no active profile is stored.
        val profileId = prefs.getString("active_profile", "Default") ?: "Default"

        val isSeries = meta.type.isSeriesType()
        val detailMeta = AddonMetaCache.get(meta.type, meta.id)

        val reactions = withContext(Dispatchers.IO) {
            if (isSeries) {
                val inWatchlist = host.watchlistDao.isInWatchlist(profileId, contentKey, "series")
                // This is 0 when the meta is not cached, so the series then never counts as
                // watched.
                val totalEpisodes = detailMeta?.videos?.size ?: 0
                val watchedCount = host.watchedEpisodesDao.getWatchedCount(profileId, contentKey).toInt()
                // For example, 10 videos and 10 watched is watched, and 12 watched of 10 is also
                // watched; with 0 videos it is never watched.
                val isWatched = totalEpisodes > 0 && watchedCount >= totalEpisodes
                Pair(inWatchlist, isWatched)
            } else {
                val inWatchlist = host.watchlistDao.isInWatchlist(profileId, contentKey, "movie")
                val isWatched = host.watchedMovieDao.count(profileId, contentKey) > 0
                Pair(inWatchlist, isWatched)
            }
        }

        val (inWatchlist, isWatched) = reactions

        val addText = if (inWatchlist) context.getString(R.string.detail_in_watchlist) else context.getString(R.string.detail_add_watchlist)
        // Both toggles capture the state read at setup and do not re-read it on click, so this
        // must run again after a toggle.
        addRow.setAction({ host.toggleWatchlist(meta, contentKey, inWatchlist) }, addText)

        val watchText = if (isWatched) context.getString(R.string.detail_mark_unwatched) else context.getString(R.string.detail_mark_watched)
        watchRow.setAction({ host.toggleWatched(meta, contentKey, isWatched) }, watchText)
    }
}
