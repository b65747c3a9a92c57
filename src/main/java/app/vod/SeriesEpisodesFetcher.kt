/*
 * Asks the given client for series info by the series' id.
 */
package app.vod

import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.SeriesItem

internal suspend fun fetchSeriesEpisodes(
    client: XtreamClient,
    currentSeries: SeriesItem,
) = client.getSeriesInfo(currentSeries.seriesId)
