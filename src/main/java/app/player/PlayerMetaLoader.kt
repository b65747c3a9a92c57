/*
 * Fetches addon metadata for the current item and fills gaps in the player activity's state.
 * load() suspends in resolveSeriesDetail, then stops if the activity is closing or no detail came
 * back. For a series whose episode list is still empty, it builds a sorted episode list and season
 * list, selects a season, pushes both to the season adapter and shows that season. Each later
 * field is written only while it is null or blank, so values the activity already holds are kept.
 * refreshOverlay then redraws with whatever changed.
 */
package app.player

import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class PlayerMetaLoader(
    private val activity: AddonPlayerActivity,
    private val addonType: String,
    private val itemId: String
) {
    suspend fun load() {
        val detail = AddonPlayerActivity.resolveSeriesDetail(activity, addonType, itemId)
        // Checked after the suspending call, because the activity may have finished while the
        // fetch ran.
        if (activity.isFinishing || activity.isDestroyed || detail == null) return
        if (activity.isSeries && activity.episodeList.isEmpty()) {
            val episodes = detail.videos.orEmpty().filter { it.isEpisode }
                .sortedWith(compareBy<MetaVideo>({ it.season }, { it.episode }))
            activity.episodeList = episodes
            if (episodes.isNotEmpty()) {
                // A null season counts as 0 here.
                activity.seasons = AddonPlayerActivity.sortedCopy(episodes.map { it.season ?: 0 })
                val wanted =
                    if (activity.currentSeason >= 0 && activity.currentSeason in activity.seasons) activity.currentSeason
                    else activity.seasons.first()
                activity.seasonIndex = wanted
                val adapter = activity.seasonAdapter
                adapter.seasons = activity.seasons
                adapter.selectedSeason = wanted
                // A full refresh, since the whole season list was replaced.
                adapter.notifyDataSetChanged()
                activity.showSeason(activity.seasonIndex)
            }
        }
        if (activity.fallbackTitle.isNullOrBlank()) activity.fallbackTitle = detail.poster
        if (activity.addonId.isNullOrBlank()) activity.addonId = detail.background ?: detail.poster
        if (activity.fallbackGenre.isNullOrBlank()) activity.fallbackGenre = detail.logo
        if (activity.fallbackRating.isNullOrBlank()) activity.fallbackRating = detail.imdbRating
        if (activity.fallbackYear.isNullOrBlank()) {
            // An empty meta line is stored as null, leaving the field blank.
            activity.fallbackYear =
                AddonMetaFormat.metaLine(detail.released, detail.year, detail.runtime, detail.genres)
                    .ifBlank { null }
        }
        if (activity.fallbackRuntime.isNullOrBlank()) {
            // Builds e.g. "Cast: A, B"; no cast names leaves the field null.
            activity.fallbackRuntime = detail.castNames.takeIf { it.isNotEmpty() }
                ?.let { "Cast: " + it.joinToString(", ") }
        }
        if (activity.contentKey.isNullOrBlank()) {
            activity.contentKey = detail.directorNames.takeIf { it.isNotEmpty() }
                ?.let { "Director: " + it.joinToString(", ") }
        }
        if (activity.episodeSubtitle.isNullOrBlank()) activity.episodeSubtitle = detail.description
        if (activity.playbackState.isNullOrBlank() && !detail.imdbId.isNullOrBlank()) activity.playbackState = detail.imdbId
        // Only a positive tmdbId is copied; null counts as 0 and is skipped.
        if (activity.episodeNumber <= 0 && (detail.tmdbId ?: 0) > 0) activity.episodeNumber = detail.tmdbId ?: 0
        // Needs season and episode both above zero, so a season 0 episode is never matched here.
        if (activity.isSeries && activity.currentSeason > 0 && activity.currentEpisode > 0) {
            activity.episodeList.firstOrNull {
                it.season == activity.currentSeason && it.episode == activity.currentEpisode
            }?.let { matched ->
                if (activity.episodeThumbnail.isNullOrBlank() && matched.displayName.isNotBlank()) activity.episodeThumbnail = matched.displayName
                if (activity.episodeThumbnail2.isNullOrBlank() && !matched.thumbnail.isNullOrBlank()) activity.episodeThumbnail2 = matched.thumbnail
            }
        }
        // Runs on every load that got a detail, even if no field changed.
        activity.refreshOverlay()
    }
}
