/*
 * Describes one episode, linked to its series by seriesId and placed by season and episodeNum; the
 * trailing details are optional.
 */
package tv.mitalin.iptv.data.model

data class SeriesEpisode(
    val episodeId: String,
    val seriesId: Int,
    val title: String,
    val season: Int,
    val episodeNum: Int,
    val containerExtension: String,
    val plot: String? = null,
    val rating: String? = null,
    val releaseDate: String? = null,
    val durationSecs: Int = 0,
    val posterUrl: String? = null,
    val classification: String? = null
)
