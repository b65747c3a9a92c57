/*
 * Runs the item and series info async blocks concurrently inside one coroutine scope and returns
 * their values as a pair, item first, after both finish; a failure in either cancels the other.
 */
package app.vod

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem

private suspend fun loadSeriesPlayback(loadItem: Boolean, client: XtreamClient, itemId: Int, loadInfo: Boolean, key: String?, seriesId: Int?, info: SeriesInfo?, item: SeriesItem?): Pair<Any?, Any?> = coroutineScope {
    val itemResult = async { DelayedItemCoroutine(loadItem, client, itemId) }
    val infoResult = async { DelayedSeriesInfoFetcher(loadInfo, key, seriesId, info, item) }
    Pair(itemResult.await(), infoResult.await())
}
