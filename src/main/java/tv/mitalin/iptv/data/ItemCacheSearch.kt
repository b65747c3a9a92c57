package tv.mitalin.iptv.data

import app.vod.MetaLookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category

/*
 * The VOD search screen's calls on ItemCacheRepository, over the cached catalogues (CatalogueCache)
 * of the active playlists the profile may watch. Portal (type 3) playlists keep no cached catalogue,
 * so only type 0 playlists are searched and browsed here.
 */

/** The active playlists visible to the profile ([ActivePlaylistsFilter]). */
suspend fun ItemCacheRepository.loadPlaylists(includeTypeThree: Boolean): List<PlaylistEntity> =
    ActivePlaylistsFilter(includeTypeThree)

/** The cached categories of one kind that are neither pins, hidden, blocked nor barred by the parental policy. */
private fun ItemCacheRepository.visibleCategories(playlistId: Long, isSeries: Boolean): List<Category> {
    val cache = ItemCacheRepository.getDatabase(this)
    val settings = PlaylistSettingsStore(context).getSettings(playlistId)
    val policy = ParentalControl(context).activePolicy()
    val kind = if (isSeries) "series" else "vod"
    return (if (isSeries) cache.getSeriesCategories(playlistId) else cache.getVodCategories(playlistId)).orEmpty().filter {
        !it.isHeader && !it.isFavouritesPin && !it.isAllChannelsPin && !it.isRecentPin &&
            it.categoryId !in settings.hiddenGroupIds && it.categoryId !in settings.blockedGroupIds &&
            !policy.blocks("$playlistId:${it.categoryId}") && !policy.blocks("$kind:$playlistId:${it.categoryId}")
    }
}

/** Each playlist's movie and then series catalogs: an "All" catalog, then one per visible category. */
suspend fun ItemCacheRepository.discoverCatalogs(playlistId: Long?): List<AddonRepository.DiscoverCatalog> =
    withContext(Dispatchers.IO) {
        loadPlaylists(false).filter { it.type == 0 && (playlistId == null || it.id == playlistId) }.flatMap { playlist ->
            listOf(false, true).flatMap { isSeries ->
                val type = if (isSeries) "series" else "movie"
                val categories = visibleCategories(playlist.id, isSeries)
                if (categories.isEmpty()) emptyList()
                else (listOf("__all__" to if (isSeries) "All Series" else "All Movies") + categories.map { it.categoryId to it.categoryName })
                    .map { (id, name) ->
                        AddonRepository.DiscoverCatalog("vod_${playlist.id}_${type}_$id", playlist.id.toString(), playlist.label, id, name, type, emptyList(), false, true)
                    }
            }
        }
    }

/** One page (60 items from [skip]) of a catalog from [discoverCatalogs], narrowed to [genre] when one is given. */
suspend fun ItemCacheRepository.fetchDiscoverPage(catalog: AddonRepository.DiscoverCatalog, genre: String?, skip: Int): List<MetaPreview> =
    withContext(Dispatchers.IO) {
        val playlistId = catalog.addonUrl.toLongOrNull() ?: return@withContext emptyList()
        val isSeries = catalog.type == "series"
        val visible = visibleCategories(playlistId, isSeries).map { it.categoryId }.toSet()
        val wanted = if (catalog.catalogId == "__all__") visible else visible.intersect(setOf(catalog.catalogId))
        val parentalControl = ParentalControl(context)
        val cache = ItemCacheRepository.getDatabase(this@fetchDiscoverPage)
        val matchesGenre = { itemGenre: String? -> genre.isNullOrBlank() || itemGenre?.contains(genre, true) == true }
        val previews = if (isSeries) {
            cache.loadSeries(playlistId).orEmpty().filter { it.categoryId in wanted && matchesGenre(it.genre) }
                .map { MetaPreview(it.seriesId.toString(), "series", it.name, it.posterUrl, playlistId.toString()) }
        } else {
            // The rating check applies to movies only, as in the search.
            cache.loadVodStreams(playlistId).orEmpty()
                .filter { it.categoryId in wanted && matchesGenre(it.genre) && parentalControl.allowsRating(it.rating) }
                .map { MetaPreview(it.vodId.toString(), "movie", it.name, it.posterUrl, playlistId.toString()) }
        }
        previews.drop(skip.coerceAtLeast(0)).take(60)
    }

/**
 * Movies ([Movie]) and series ([SeriesEntry]) of the cached playlists (only [playlistId] when given) whose
 * title holds [query], or whose title key is one of [externalTitles]; titles starting with the query come
 * first, at most 60 results for both kinds together.
 */
suspend fun ItemCacheRepository.queryOrFetch(query: String, playlistId: Long?, externalTitles: Set<String> = emptySet()): List<DataSourceBase> =
    withContext(Dispatchers.IO) {
        val queryKey = MetaLookup.titleKey(query.trim())
        if (queryKey.isEmpty() && query.isBlank()) return@withContext emptyList()
        val matches = { title: String ->
            val key = MetaLookup.titleKey(title)
            (if (queryKey.isEmpty()) title.contains(query.trim(), true) else key.contains(queryKey)) || key in externalTitles
        }
        val parentalControl = ParentalControl(context)
        val cache = ItemCacheRepository.getDatabase(this@queryOrFetch)
        val results = ArrayList<DataSourceBase>()
        for (playlist in loadPlaylists(playlistId != null)) {
            if (playlist.type != 0 || (playlistId != null && playlist.id != playlistId)) continue
            val movieCategories = visibleCategories(playlist.id, false).map { it.categoryId }.toSet()
            val seriesCategories = visibleCategories(playlist.id, true).map { it.categoryId }.toSet()
            cache.loadVodStreams(playlist.id).orEmpty()
                .filter { it.categoryId in movieCategories && matches(it.name) && parentalControl.allowsRating(it.rating) }
                .mapTo(results) { Movie(it.name, it.posterUrl, playlist.label, it, playlist.id, playlist.serverUrl, playlist.username, playlist.password) }
            cache.loadSeries(playlist.id).orEmpty()
                .filter { it.categoryId in seriesCategories && matches(it.name) }
                .mapTo(results) { SeriesEntry(it.name, it.posterUrl, playlist.label, it, playlist.id, playlist.serverUrl, playlist.username, playlist.password) }
        }
        results.sortedBy { !MetaLookup.titleKey(it.title).startsWith(queryKey) }.take(60)
    }
