/*
 * Runs SeriesMetaDetailFetcher under a time limit and returns its result, or null when the limit
 * passes first.
 */
package app.vod

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem

class DelayedSeriesInfoFetcher(
    private val fast: Boolean,
    private val key: String,
    private val tmdbId: Int?,
    private val seriesInfo: SeriesInfo?,
    private val seriesItem: SeriesItem?,
) {
    suspend fun fetch(): Any? {
        // Limit in milliseconds: 550 when fast is set, otherwise 1200.
        val delay = if (fast) 550L else 1200L
        return withTimeoutOrNull(delay) {
            SeriesMetaDetailFetcher(key, tmdbId, seriesInfo, seriesItem).fetch()
        }
    }
}
