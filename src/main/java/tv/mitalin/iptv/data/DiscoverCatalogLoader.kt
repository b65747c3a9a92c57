/*
 * Turns one discover catalog request into at most one page of MetaPreview items. Stalker catalogs
 * are fetched page by page from the portal, and each kept item is handed to the repository before
 * it is mapped. Other catalogs stream the cached series or VOD list through a matcher that fills a
 * 60-item list. When a genre is set and that pass comes up short, a server fallback over the
 * collected candidates tops the list up. Each result then gets its genre text from the companion
 * resolvers, which check the item, then the shared GenreIndex maps, then cached details, then a
 * title index, and write what they find back into those maps.
 */
package tv.mitalin.iptv.data

import genres.GenreIndex
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

/**
 * Loads one page of a discover catalog. `stalker_` catalogs are fetched from the
 * Stalker portal; all others are matched against the cached playlist content,
 * optionally filtered by [genre] and starting at [offset].
 */
class DiscoverCatalogLoader(
    private val catalog: AddonRepository.DiscoverCatalog,
    private val repository: DiscoverRepository,
    private val offset: Int,
    private val genre: String?,
) : suspend (CoroutineScope) -> List<MetaPreview> {

    /**
     * Returns an empty list instead of throwing when the playlist id does not parse, the playlist
     * row is missing or the portal fetch fails. The caller's scope is used to stop the cache scans
     * once it is cancelled.
     */
    override suspend fun invoke(scope: CoroutineScope): List<MetaPreview> {
        if (catalog.key.startsWith("stalker_")) {
            // Stalker catalogs encode "<playlistId>:<categoryId>" in the addon URL.
            val playlistId = catalog.addonUrl.substringBefore(':').toLongOrNull() ?: return emptyList()
            // When there is no colon, substringAfter falls back to the catalog type as the
            // category id.
            val categoryId = catalog.addonUrl.substringAfter(':', catalog.type)
            val entity = repository.database.playlistDao().getById(playlistId) ?: return emptyList()
            val series = catalog.type == "series"
            val contentFilter = ContentFilter(repository.context)
            val client = StalkerClient(StalkerMappers.toPortal(repository.context, entity))
            val category = StalkerCategory(categoryId, emptyList())
            // Stalker portals serve 14 items per page, pages start at 1.
            val page = (offset / 14).coerceAtLeast(0) + 1
            // runCatching turns any exception from the fetch into null, which then ends in an
            // empty list.
            val result = runCatching {
                client.fetchCategoryPage(category, series, catalog.catalogId, "", page, null, null)
            }.getOrNull() ?: return emptyList()
            // Only movie items pass through the content filter by name; series items are all kept.
            val items = result.items.filter { series || contentFilter.isAllowed(it.name) }
            // Items are remembered under the playlist, kind and category id before the previews
            // are built.
            for (item in items) {
                repository.rememberStalkerItem(playlistId, series, category.id, item)
            }
            return items.map {
                StalkerMappers.toMetaPreview(it, series).copy(playlistId = playlistId.toString())
            }
        }

        // Non-Stalker catalogs carry only the playlist id in the addon URL.
        val playlistId = catalog.addonUrl.toLongOrNull() ?: return emptyList()
        val limit = 60
        // A blank genre counts as no genre, so no genre ids, cached id set or server fallback are
        // used.
        val hasGenre = genre != null && !genre.isBlank()

        if (catalog.type == "series") {
            // A null category list yields an empty id-to-name map.
            val categoryNames = (repository.cacheManager.getSeriesCategories(playlistId) ?: emptyList())
                .associate { it.categoryId to it.categoryName }
            // Without a genre, cachedIds stays null, which the resolvers treat as permission to
            // look up cached info for every item.
            val cachedIds = if (hasGenre) repository.cacheManager.cachedDetailIds(playlistId, true) else null
            val genreIds = if (hasGenre) GenreIndex.idsForGenre("series", genre!!) else emptySet()

            val matched = ArrayList<SeriesItem>(limit)
            val candidates = ArrayList<SeriesItem>(20)
            // These counters are shared with the matcher; skipped is read back below to line up
            // the fallback results with the offset.
            val skipped = Ref.IntRef()
            val scanned = Ref.IntRef()
            // Captured so the keep-going check passed to the scan can see cancellation of the
            // caller's scope.
            val context = scope.coroutineContext
            // The scan receives three arguments: a keep-going check, a stop check that fires once
            // 60 items match, and the matcher that fills matched and candidates.
            repository.cacheManager.forEachSeries(
                playlistId,
                { context.isActive },
                { matched.size >= limit },
                SeriesGenreMatcher(
                    matched, limit, catalog, genre, categoryNames, genreIds, skipped, offset,
                    scanned, candidates, repository, playlistId, cachedIds,
                ),
            )

            // Too few local matches: look the remaining candidates up on the server.
            if (hasGenre && matched.size < limit && candidates.isNotEmpty()) {
                val entity = repository.database.playlistDao().getById(playlistId)
                val client = xtreamClientFor(entity)
                val found = coroutineScope(
                    SeriesGenreFallback(candidates, genre, repository, client, playlistId)
                )
                // This drop lines the fallback results up with the offset. With offset 60 and 40
                // local matches skipped, the first 20 fallback results are dropped. When skipped
                // reaches the offset, nothing is dropped.
                matched.addAll(found.drop((offset - skipped.element).coerceAtLeast(0)))
            }

            // take(limit) is needed because the fallback can push matched past 60.
            return matched.take(limit).map { item ->
                val genreText = resolveSeriesGenre(repository, playlistId, cachedIds, item)
                MetaPreview(
                    item.seriesId.toString(),
                    "series",
                    item.name,
                    item.posterUrl,
                    playlistId.toString(),
                    releaseInfo = item.year?.toString(),
                    imdbRating = item.rating,
                    genres = splitGenres(genreText),
                )
            }
        }

        // The movie path mirrors the series path, using VOD categories, VOD detail ids and the
        // movie genre index.
        val categoryNames = (repository.cacheManager.getVodCategories(playlistId) ?: emptyList())
            .associate { it.categoryId to it.categoryName }
        val cachedIds = if (hasGenre) repository.cacheManager.cachedDetailIds(playlistId, false) else null
        val genreIds = if (hasGenre) GenreIndex.idsForGenre("movie", genre!!) else emptySet()

        val matched = ArrayList<VodStream>(limit)
        val candidates = ArrayList<VodStream>(20)
        val skipped = Ref.IntRef()
        val scanned = Ref.IntRef()
        val context = scope.coroutineContext
        repository.cacheManager.forEachVod(
            playlistId,
            { context.isActive },
            { matched.size >= limit },
            VodGenreMatcher(
                matched, limit, catalog, genre, categoryNames, genreIds, skipped, offset,
                scanned, candidates, repository, playlistId, cachedIds,
            ),
        )

        // Too few local matches: look the remaining candidates up on the server.
        if (hasGenre && matched.size < limit && candidates.isNotEmpty()) {
            val entity = repository.database.playlistDao().getById(playlistId)
            val client = xtreamClientFor(entity)
            val found = coroutineScope(
                VodGenreFallback(candidates, genre, repository, client, playlistId)
            )
            matched.addAll(found.drop((offset - skipped.element).coerceAtLeast(0)))
        }

        return matched.take(limit).map { stream ->
            val genreText = resolveVodGenre(repository, playlistId, cachedIds, stream)
            MetaPreview(
                stream.vodId.toString(),
                "movie",
                stream.name,
                stream.posterUrl,
                playlistId.toString(),
                releaseInfo = stream.year?.toString(),
                imdbRating = stream.rating,
                genres = splitGenres(genreText),
            )
        }
    }

    /** Xtream client for the playlist, or null when it is missing or not an Xtream playlist. */
    private fun xtreamClientFor(entity: tv.mitalin.iptv.data.db.PlaylistEntity?): XtreamClient? {
        // Only playlists of type 0 get a client; for anything else the fallback is given null.
        val xtream = entity?.takeIf { it.type == 0 } ?: return null
        // The user agent comes from the playlist's own settings, and the stored password is
        // decrypted before use.
        val settings = PlaylistSettingsManager(repository.context).getSettings(xtream.id)
        return XtreamClient(
            xtream.serverUrl.trimEnd('/'),
            xtream.username,
            PasswordCrypto.decrypt(repository.context, xtream.password),
            settings.userAgent,
        )
    }

    /**
     * For example, "Drama / Crime|Action, " becomes [Drama, Crime, Action]. Null stays null, and
     * text made only of separators yields an empty list.
     */
    private fun splitGenres(genreText: String?): List<String>? =
        genreText?.split(',', '/', '|')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }

    companion object {
        /**
         * Genre of a series: its own genre, then cached details, then the genre index,
         * then cached series info (when allowed by [cachedIds]), then a title lookup.
         */
        fun resolveSeriesGenre(
            repository: DiscoverRepository,
            playlistId: Long,
            cachedIds: Set<Int>?,
            item: SeriesItem,
        ): String? {
            val cacheManager = repository.cacheManager
            // A null set allows lookups for every series; otherwise only ids in the set are looked
            // up.
            val allowLookup = cachedIds == null || cachedIds.contains(item.seriesId)
            // The key joins playlist and series id, so equal ids from different playlists do not
            // collide, as in "3:1207".
            val key = "$playlistId:${item.seriesId}"
            val genres = GenreIndex.seriesGenres

            // The item's own genre wins; putIfAbsent keeps any value already stored under the key.
            item.genre?.takeIf { !it.isBlank() }?.let {
                genres.putIfAbsent(key, it)
                GenreIndex.remember("series", item.name, it)
                return it
            }
            val seriesInfoCache = GenreIndex.seriesInfoCache
            // A genre from the series info cache is stored under the key but not remembered by
            // title.
            seriesInfoCache[key]?.genre?.takeIf { !it.isBlank() }?.let {
                genres.putIfAbsent(key, it)
                return it
            }
            genres[key]?.takeIf { !it.isBlank() }?.let { return it }

            // This is the only step that reads through the cache manager, and it runs only when
            // allowLookup holds.
            val info = if (allowLookup) cacheManager.getSeriesInfo(item.seriesId, playlistId) else null
            if (info != null) {
                // The info is cached even when it has no genre, so later calls stop at the cache
                // check above.
                seriesInfoCache.putIfAbsent(key, info)
                // Unlike the earlier steps, a found genre overwrites the key, and it is remembered
                // under the info name, or the item name when that is blank.
                info.genre?.takeIf { !it.isBlank() }?.let { found ->
                    genres[key] = found
                    val name = info.name?.takeIf { !it.isBlank() } ?: item.name
                    GenreIndex.remember("series", name, found)
                    return found
                }
            }

            // The title index is read but never written here; a list such as [Drama, Crime] comes
            // back as "Drama, Crime".
            val normalized = GenreIndex.normalize(item.name)
            if (normalized.length > 0) {
                GenreIndex.titleGenres["series:$normalized"]
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it.joinToString(", ") }
            }
            return null
        }

        /**
         * Genre of a movie: its own genre, then cached details, then the genre index,
         * then the cached VOD detail (when allowed by [cachedIds]), then a title lookup.
         */
        fun resolveVodGenre(
            repository: DiscoverRepository,
            playlistId: Long,
            cachedIds: Set<Int>?,
            stream: VodStream,
        ): String? {
            val cacheManager = repository.cacheManager
            // The same order as for series, keyed by vodId and checked against the VOD detail
            // cache.
            val allowLookup = cachedIds == null || cachedIds.contains(stream.vodId)
            val key = "$playlistId:${stream.vodId}"
            val genres = GenreIndex.vodGenres

            stream.genre?.takeIf { !it.isBlank() }?.let {
                genres.putIfAbsent(key, it)
                GenreIndex.remember("movie", stream.name, it)
                return it
            }
            val vodDetailCache = GenreIndex.vodDetailCache
            vodDetailCache[key]?.genre?.takeIf { !it.isBlank() }?.let {
                genres.putIfAbsent(key, it)
                return it
            }
            genres[key]?.takeIf { !it.isBlank() }?.let { return it }

            // The detail is cached even without a genre, which saves repeated cache-manager reads
            // for the same movie.
            val detail = if (allowLookup) cacheManager.getVodDetail(stream.vodId, playlistId) else null
            if (detail != null) {
                vodDetailCache.putIfAbsent(key, detail)
                detail.genre?.takeIf { !it.isBlank() }?.let { found ->
                    genres[key] = found
                    val name = detail.name
                    // A blank detail name falls back to the stream name when the genre is
                    // remembered by title.
                    GenreIndex.remember("movie", if (name.isBlank()) stream.name else name, found)
                    return found
                }
            }

            // An empty normalized title skips the title index, so the result is null.
            val normalized = GenreIndex.normalize(stream.name)
            if (normalized.length > 0) {
                GenreIndex.titleGenres["movie:$normalized"]
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { return it.joinToString(", ") }
            }
            return null
        }
    }
}
