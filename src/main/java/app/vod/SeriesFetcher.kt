/*
 * Fetches series detail through MetaLookup. It passes the activity's stream source, the playlist
 * id, and the series' id, name and poster URL, along with the series itself.
 */
package app.vod

import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

public suspend fun SeriesFetcher(
    cacheRepository: CatalogueCache,
    activity: SeriesDetailActivity,
    playlist: PlaylistEntity,
    series: SeriesItem
) = MetaLookup.fetchSeriesDetail(
    cacheRepository,
    activity.streamSource,
    playlist.id,
    series.seriesId,
    series.name,
    series.posterUrl,
    series
)
