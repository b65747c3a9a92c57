/*
 * Chooses which series episode to offer next, using watched-episode keys and release dates.
 * Episodes are sorted by season and then episode number, and candidates are tried in order: the
 * first relevant episode after the last watched one when fallback is allowed, then the first
 * unwatched one not dated after now, then the first unwatched one, then the first episode of all.
 * Watched state is matched through episodeKey, so the ids in watchedContentIds need the same
 * format.
 */
package app.vod

import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.util.DateTimeParser

object NextEpisodeChooser {
    fun pickNextEpisode(
        episodes: List<SeriesEpisode>,
        watchedContentIds: Set<String>,
        allowWatchedFallback: Boolean
    ): SeriesEpisode? {
        val today = System.currentTimeMillis()
        // Past this check sortedEpisodes is never empty, so the final first() cannot throw.
        if (episodes.isEmpty()) {
            return null
        }
        // Seasons of 0 or below are left out unless no episode has a positive season, in which
        // case the whole list is used.
        val filteredEpisodes = episodes.filter { it.season > 0 }
        val sortedEpisodes = (if (filteredEpisodes.isNotEmpty()) filteredEpisodes else episodes).sortedWith(
            compareBy(
                EpisodeFieldSelector.EPISODE_SEASON as (SeriesEpisode) -> Comparable<*>?,
                EpisodeFieldSelector.EPISODE_NUMBER as (SeriesEpisode) -> Comparable<*>?
            )
        )
        // Passed to DateTimeParser.isDateAfter on each check.
        val hasReleaseDates = sortedEpisodes.any { !it.releaseDate.isNullOrBlank() }
        // Unwatched and not dated after now
        fun isEpisodeRelevant(episode: SeriesEpisode): Boolean {
            return if (episodeKey(episode) in watchedContentIds) false
            else !DateTimeParser.isDateAfter(episode.releaseDate, today, hasReleaseDates)
        }
        // Prefer the first relevant episode after the last watched one
        if (allowWatchedFallback && watchedContentIds.isNotEmpty()) {
            // Example: sorted S1E1 to S1E4 with only S1E2 watched gives index 1, so the search
            // starts at S1E3.
            val lastWatchedIndex = sortedEpisodes.indexOfLast { episodeKey(it) in watchedContentIds }
            if (lastWatchedIndex >= 0) {
                val nextAfterWatched = sortedEpisodes.drop(lastWatchedIndex + 1)
                    .firstOrNull { isEpisodeRelevant(it) }
                if (nextAfterWatched != null) {
                    return nextAfterWatched
                }
            }
        }
        return sortedEpisodes.firstOrNull(::isEpisodeRelevant)
            ?: sortedEpisodes.firstOrNull { episodeKey(it) !in watchedContentIds }
            ?: sortedEpisodes.first()
    }

    // Key format: seriesId_season_episodeNum
    fun episodeKey(episode: SeriesEpisode): String {
        // Example: seriesId 42, season 1 and episode 3 give "42_1_3".
        return "${episode.seriesId}_${episode.season}_${episode.episodeNum}"
    }
}
