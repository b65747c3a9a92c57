/*
 * Keeps a series item only when the genre in its series info, fetched through the item cache,
 * matches the wanted genre.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import util.GenreMatcher

class SeriesGenreFilter(
    private val genre: String,
    private val item: SeriesItem,
    private val cache: ItemCacheRepository,
    private val client: XtreamClient,
    private val seriesId: Long
) {
    // Returns the item when the genre of its series info matches, else null.
    suspend fun invoke(): SeriesItem? {
        // If the lookup takes longer than 2200 ms, info is null and the outcome rests on how
        // GenreMatcher treats a null genre.
        val info: SeriesInfo? = withTimeoutOrNull(2200L) {
            cache.getSeriesInfo(client, seriesId, item)
        }
        return if (GenreMatcher.matches(info?.genre, genre)) item else null
    }
}
