/*
 * Pairs a series item with its playlist and the server credentials used to reach it.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.SeriesItem

data class SeriesEntry(
    override val title: String,
    override val posterUrl: String?,
    override val sourceLabel: String,
    val series: SeriesItem,
    val playlistId: Long,
    val serverUrl: String,
    val username: String,
    val password: String
) : DataSourceBase() {
    /**
     * Spells out every constructor field, credentials included, in the form Series(title=...,
     * password=...).
     */
    override fun toString(): String =
        "Series(title=$title, posterUrl=$posterUrl, sourceLabel=$sourceLabel, series=$series, playlistId=$playlistId, " +
            "serverUrl=$serverUrl, username=$username, password=$password)"
}
