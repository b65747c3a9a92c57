/*
 * Resolves the catalogue item that a resume reference points to by walking the content repository
 * from library to show, then season, then the item or episode. The playlist supplies the API
 * client, and the result is null when nothing matches or any step throws.
 */
package app.vod

import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.Library
import tv.mitalin.iptv.data.ResumeReference
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity

internal fun loadEpisode(activity: StalkerVideoActivity, playlist: PlaylistEntity, request: ResumeReference): CatalogItem? {
    return try {
        val repository = ContentRepository(ChannelHelper.createApiClient(activity, playlist))
        // A library module carried by the request is wrapped in a Library with no categories,
        // skipping the repository's loadLibrary call.
        val library = request.libraryModule?.let { module ->
            Library(
                module = module,
                categories = emptyList(),
            )
        } ?: repository.loadLibrary(request.series)
        // The show id is searched only on page 1 of the request's category, with an empty query.
        val resolvedShow =
            request.show?.let { showId ->
                repository.loadPage(
                    library = library,
                    filterByType = request.series,
                    category = request.category,
                    query = "",
                    page = 1,
                    container = null,
                    season = null,
                ).items
                    .firstOrNull { item -> item.id == showId }
            }
        // A season lookup happens only when a show was found and the request names a season,
        // searching page 1 within that show.
        val resolvedSeason =
            resolvedShow
                ?.takeIf { request.season != null }
                ?.let { show ->
                    repository.loadPage(
                        library = library,
                        filterByType = request.series,
                        category = null,
                        query = "",
                        page = 1,
                        container = show,
                        season = null,
                    ).items
                        .firstOrNull { item -> item.id == request.season }
                }
        val episodeContainer = resolvedSeason ?: resolvedShow
        // A container with a command and episodes resolves the episode locally: episode 3 in
        // container "s1" matches request item "s1:3" and is named "Episode 3".
        if (episodeContainer?.command != null && episodeContainer.episodes.isNotEmpty()) {
            episodeContainer.episodes
                .firstOrNull { episode -> "${episodeContainer.id}:$episode" == request.item }
                ?.let { episode ->
                    CatalogItem.withIdAndName(
                        item = episodeContainer,
                        streamId = request.item,
                        displayName = "Episode $episode",
                        episode = episode?.toString(),
                    )
                }
        } else {
            // Otherwise the item id is searched on page 1 under the resolved show and season,
            // either of which may be null.
            repository.loadPage(
                library = library,
                filterByType = request.series,
                category = request.category,
                query = "",
                page = 1,
                container = resolvedShow,
                season = resolvedSeason,
            ).items
                .firstOrNull { item -> item.id == request.item }
        }
    } catch (_: Throwable) {
        null
    }
}
