/*
 * Records whether one episode of a series is watched, with its last update time.
 */
package tv.mitalin.iptv.data.db

data class WatchedEpisodeEntity(
    val contentId: String,
    val seriesId: Int,
    val season: Int,
    val episodeNum: Int,
    val watched: Boolean,
    val updatedAtUnix: Long,
)
