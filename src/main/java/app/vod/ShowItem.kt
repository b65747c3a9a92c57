/*
 * Pairs a series with its playlist id as a ContentItem; both fields decide equality.
 */
package app.vod

import tv.mitalin.iptv.data.model.SeriesItem

data class ShowItem(val series: SeriesItem, val playlistId: Long) : ContentItem() {
    override fun getTitle(): String? = series.posterUrl

    override fun toString(): String = "Show(series=$series, playlistId=$playlistId)"
}
