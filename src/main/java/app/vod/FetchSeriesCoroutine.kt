/*
 * Suspending extension that passes its arguments, plus the activity's catalogueManager, straight
 * to MetaLookup.loadSeriesInfo and returns its nullable result. It does not switch dispatcher
 * itself, so threading depends on loadSeriesInfo.
 */
package app.vod

import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Fetches series detail via [MetaLookup.loadSeriesInfo] using the activity's catalogue manager.
 */
suspend fun VodBrowseActivity.fetchSeries(
    source: XtreamClient?,
    playlistId: Long,
    categoryId: Int,
    categoryName: String,
    vodStreamUrl: String,
    series: SeriesItem?
): SeriesInfo? {
    // The argument order must match loadSeriesInfo's parameter list, since several neighbouring
    // parameters share a type.
    return MetaLookup.loadSeriesInfo(
        catalogueManager,
        source,
        playlistId,
        categoryId,
        categoryName,
        vodStreamUrl,
        series
    )
}
