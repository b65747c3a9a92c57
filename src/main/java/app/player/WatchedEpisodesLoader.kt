package app.player

import tv.mitalin.iptv.data.db.AppDatabase

/** Loads the watched-episode rows for [seriesId]. */
internal class WatchedEpisodesLoader(
    private val database: AppDatabase,
    private val seriesId: Int,
) {
    /**
     * Rows are filtered by series id only.
     */
    suspend fun load() = database.watchedEpisodeDao().forSeries(seriesId)
}
