/*
 * Asks MetaLookup.resolveMetaDetail for series metadata by key and tmdbId.
 */
package app.vod

import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem

class SeriesMetaDetailFetcher(
    private val key: String,
    private val tmdbId: Int?,
    private val seriesInfo: SeriesInfo?,
    private val seriesItem: SeriesItem?,
) {
    /**
     * The last argument is true when the chosen plot is null or blank; seriesInfo's plot is used
     * unless it is null, then seriesItem's.
     */
    suspend fun fetch() =
        MetaLookup.resolveMetaDetail(
            "series",
            key,
            tmdbId,
            (seriesInfo?.plot ?: seriesItem?.plot).isNullOrBlank(),
        )
}
