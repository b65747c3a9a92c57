/*
 * Builds Discover catalog descriptors from playlists on the IO dispatcher, in playlist order, with
 * movies before series. Type 3 playlists load a library through ContentRepository and emit one
 * catalog per category left after hidden groups, blocked groups and parental policy are filtered
 * out, each with an empty filter list. Other playlists stream database rows through collectTags to
 * gather the category ids that have content plus tag tokens. They then emit an "__all__" catalog
 * and one per non-pin category with content, all sharing one list of at most 35 filter values.
 */
package tv.mitalin.iptv.data

import java.util.Locale
import java.util.TreeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.vod.MetaLookup
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.db.PlaylistEntity

/**
 * Discover catalog builder over the playlists of [repository], optionally
 * limited to the playlist with [playlistId].
 */
internal class DiscoverCatalogBuilder(
    private val repository: ItemCacheRepository,
    private val playlistId: Long?,
) {
    /**
     * A non-null playlistId loads with the cloudOnly flag set and keeps only that playlist.
     */
    suspend fun build(): List<AddonRepository.DiscoverCatalog> = withContext(Dispatchers.IO) {
        val cloudOnly = playlistId != null
        val repoLocal = repository
        val playlists = repository.loadPlaylists(cloudOnly).filter { playlistId == null || it.id == playlistId }
        val catalogs = mutableListOf<AddonRepository.DiscoverCatalog>()
        val movieGenres = listOf("Action", "Adventure", "Animation", "Comedy", "Crime", "Documentary", "Drama", "Family", "Fantasy", "History", "Horror", "Music", "Mystery", "Romance", "Science Fiction", "Thriller", "War", "Western")
        // Lets the database streaming stop once this coroutine is cancelled.
        val collectMeta = { coroutineContext.ensureActive() }
        for (playlist in playlists) {
            if (playlist.type == 3) {
                val policy = ParentalControl.activePolicy(ParentalControl(repository.context))
                val settings = PlaylistSettingsStore(repository.context).getSettings(playlist.id)
                val pClient = ChannelHelper.resolveClient(repository.context, playlist)
                val pRepo = ContentRepository(pClient)
                for (isSeries in listOf(false, true)) {
                    val typeKey = if (isSeries) "series" else "vod"
                    val catalogTypeStr = if (isSeries) "series" else "movie"
                    // A failed or null library load silently skips only that content type.
                    val libraryResult = runCatching { pRepo.loadLibrary(isSeries) }.getOrNull() ?: continue
                    val library = libraryResult.withCategories(GroupOrderStore(repository.context).getOrder(typeKey, playlist.id))
                    // Parental policy is checked under both "<playlist>:<category>" and
                    // "<type>:<playlist>:<category>".
                    val visibleCategories = library.categories.filter { cat ->
                        !settings.hiddenGroupIds.contains(cat.id) &&
                            !settings.blockedGroupIds.contains(cat.id) &&
                            !policy.blocks("${playlist.id}:${cat.id}") &&
                            !policy.blocks("$typeKey:${playlist.id}:${cat.id}")
                    }
                    if (visibleCategories.isEmpty()) continue
                    for (cat in visibleCategories) {
                        // For example, playlist 7, series, category "12" gives id
                        // "stalker_7_series_12" and "7:12".
                        val id = "stalker_${playlist.id}_${catalogTypeStr}_${cat.id}"
                        val undName = "${playlist.id}:${cat.id}"
                        catalogs.add(AddonRepository.DiscoverCatalog(
                            id,
                            undName,
                            playlist.label,
                            cat.id,
                            cat.name,
                            catalogTypeStr,
                            emptyList(),
                            false,
                            true
                        ))
                    }
                }
                // This skips the database path below, which applies to the other playlist types.
                continue
            }
            for (isSeries in listOf(false, true)) {
                val typeStr = if (isSeries) "series" else "movie"

                // genresSeen collects the category ids of streamed rows, and yearsSeen collects
                // the split tag tokens.
                val genresSeen = HashSet<String>()
                val yearsSeen = TreeSet<String>()

                if (isSeries) {
                    repoLocal.db.streamSeries(playlist.id, collectMeta, CatalogStreamKind.SERIES) { categoryId, genre ->
                        collectTags(genresSeen, yearsSeen, categoryId, genre)
                    }
                } else {
                    repoLocal.db.streamVodStreams(playlist.id, collectMeta, CatalogStreamKind.VOD) { categoryId, genre ->
                        collectTags(genresSeen, yearsSeen, categoryId, genre)
                    }
                }
                // A type with no streamed rows gets no catalogs at all.
                if (genresSeen.isEmpty()) continue
                val prefix = "${playlist.id}:"
                // Series read MetaLookup.yearIndex and movies read genreIndex, keeping values
                // under keys prefixed with this playlist id, trimmed, non-empty and distinct.
                val indexed = (if (isSeries) MetaLookup.yearIndex else MetaLookup.genreIndex).entries.asSequence()
                    .filter { it.key.startsWith(prefix) }
                    .flatMap { it.value }
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .toList()
                // The case-insensitive dedup keeps the first spelling met, so a streamed "drama"
                // hides the fixed "Drama". The result is then sorted case-sensitively and cut to
                // 35.
                val years = (yearsSeen + indexed + movieGenres).distinctBy { it.lowercase(Locale.ROOT) }.sorted().take(35)
                catalogs.add(createCatalog(playlist, typeStr, years, "__all__", if (isSeries) "All Series" else "All Movies"))
                val categories = if (isSeries) repoLocal.db.getSeriesCategories(playlist.id) else repoLocal.db.getVodCategories(playlist.id)
                for (cat in categories ?: emptyList()) {
                    if (cat.isHeader || cat.isFavouritesPin || cat.isAllChannelsPin || cat.isRecentPin) continue
                    // Categories with no streamed rows are dropped, so empty catalogs are never
                    // listed.
                    if (!genresSeen.contains(cat.categoryId)) continue
                    catalogs.add(createCatalog(playlist, typeStr, years, cat.categoryId, cat.categoryName))
                }
            }
        }
        catalogs
    }

    private companion object {
        /**
         * Splits the second value on ",", "/" and "|" and keeps trimmed tokens of 3 to 28
         * characters. "Action, Sci-Fi/ TV" keeps "Action" and "Sci-Fi" and drops "TV". Past 100
         * entries the greatest token is evicted.
         */
        fun collectTags(tagSet: HashSet<String>, sortedTagSet: TreeSet<String>, gStr: String, yStr: String?) {
            tagSet.add(gStr)
            if (yStr != null) {
                val tokens = yStr.split(",", "/", "|")
                for (token in tokens) {
                    val t = token.trim()
                    if (t.length in 3..28) {
                        sortedTagSet.add(t)
                        if (sortedTagSet.size > 100) {
                            sortedTagSet.remove(sortedTagSet.last())
                        }
                    }
                }
            }
        }

        /**
         * The id is "vod_<playlist>_<type>_<category>", e.g. "vod_7_movie___all__" for the
         * all-movies catalog.
         */
        private fun createCatalog(playlist: PlaylistEntity, typeStr: String, years: List<String>, catId: String?, catName: String?): AddonRepository.DiscoverCatalog {
            return AddonRepository.DiscoverCatalog(
                "vod_${playlist.id}_${typeStr}_$catId",
                playlist.id.toString(),
                playlist.label,
                catId,
                catName,
                typeStr,
                years,
                false,
                true
            )
        }
    }
}
