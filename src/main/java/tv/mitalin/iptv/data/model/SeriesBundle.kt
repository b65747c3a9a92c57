/*
 * Groups series info, seasons and episodes; each defaults to null or empty.
 */
package tv.mitalin.iptv.data.model

data class SeriesBundle(
    val info: SeriesInfo? = null,
    val seasons: List<Season> = emptyList(),
    val episodes: List<SeriesEpisode> = emptyList()
)
