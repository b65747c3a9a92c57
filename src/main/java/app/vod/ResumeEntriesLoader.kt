package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.SeriesItem

internal suspend fun loadResumeEntriesForSeries(
    database: AppDatabase,
    currentSeries: SeriesItem,
    categoryId: Long,
    activePlaylist: PlaylistEntity?,
): List<ResumePlaybackEntity> {
    // The trailing separator stops series 12 from matching keys for series 123. LIKE reads '_' as
    // any character, so the "series_" keys are checked again.
    val bySeriesPrefix = database.resumeDao()
        .getAllByPrefix("series_${currentSeries.seriesId}_")
        .filter { it.contentId.startsWith("series_${currentSeries.seriesId}_") }
    val byVodSeriesPrefix = database.resumeDao()
        .getAllByPrefix("vod_series_${categoryId}_${currentSeries.seriesId}:")
    // The lists are joined as they are, with no removal of duplicates.
    val merged = bySeriesPrefix + byVodSeriesPrefix
    // Stalker portal playlists (type 3) also keep entries under a shared prefix
    return if (activePlaylist?.type == 3) {
        // Shared Stalker entries are added for every series, without filtering by ID.
        merged + database.resumeDao().getAllByPrefix("series_stalker_")
    } else {
        merged
    }
}
