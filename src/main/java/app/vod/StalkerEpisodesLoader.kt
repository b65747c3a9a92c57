package app.vod

import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Season
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Seasons and episodes of a portal (type 3) series: the seasons are the rows inside [show], the
 * episodes those of each season. Each episode's season and episode rows are kept in
 * stalkerLinks, which portal playback needs.
 */
suspend fun loadStalkerEpisodes(
    activity: SeriesDetailActivity,
    playlist: PlaylistEntity,
    show: CatalogItem,
    seriesId: Int,
): Pair<List<Season>, List<SeriesEpisode>> {
    val repository = ContentRepository(ChannelHelper.createApiClient(activity, playlist))
    val library = activity.catalogCache ?: Library("series", emptyList())
    val seasons = ArrayList<Season>()
    val episodes = ArrayList<SeriesEpisode>()
    val seasonRows = repository.episodesOf(show, library, 1).items
    for ((index, seasonRow) in seasonRows.withIndex()) {
        // "Season 2" gives 2; a name without a number takes its place in the list.
        val number = Regex("\\d+").find(seasonRow.name)?.value?.toIntOrNull() ?: (index + 1)
        val episodeRows = repository.loadPage(library, true, null, "", 1, show, seasonRow).items
        seasons += Season(number, seasonRow.name, episodeRows.size, seasonRow.posterUrl)
        for ((position, episodeRow) in episodeRows.withIndex()) {
            val episodeNumber = episodeRow.episode?.toIntOrNull()
                ?: Regex("\\d+").find(episodeRow.name)?.value?.toIntOrNull() ?: (position + 1)
            activity.stalkerLinks[number to episodeNumber] = seasonRow to episodeRow
            episodes += SeriesEpisode(
                episodeId = episodeRow.id,
                seriesId = seriesId,
                title = episodeRow.name,
                season = number,
                episodeNum = episodeNumber,
                containerExtension = "",
                plot = episodeRow.description,
                rating = episodeRow.rating,
                durationSecs = episodeRow.runtimeMinutes * 60,
                posterUrl = episodeRow.posterUrl,
                classification = episodeRow.classification,
            )
        }
    }
    return seasons to episodes
}
