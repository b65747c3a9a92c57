/*
 * Holds one paused playback item with its progress, title, ids and image URLs; season and episode
 * fields are nullable.
 */
package app.tracking

data class TraktPlaybackEntry(
    val playbackId: Long,
    val type: String,
    val progress: Float,
    val pausedAtUnix: Long,
    val title: String,
    val year: Int?,
    val imdbId: String?,
    val tmdbId: Int?,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
    val posterUrl: String?,
    val backdropUrl: String?,
    val thumbUrl: String?
)
