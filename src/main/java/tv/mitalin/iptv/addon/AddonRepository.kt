/*
 * Manages installed catalogue addons and gathers content from them: it lists addons with their
 * manifests, builds home and discover catalogue lists, runs searches, resolves metadata, and
 * collects streams and subtitles. Most queries start from installedAddons, which reads the visible
 * URLs from the store and, for each one in parallel, uses the cached manifest or fetches a new
 * one. Install, remove, move, enable and refresh calls clear both the metadata cache and the
 * catalogue cache, so later reads go back to the addons. Catalogue and search results pass the
 * parental check and are then remembered in a process-wide map, which later searches scan for
 * substring matches. Ids the server codec recognises skip the addons and go to the server
 * repository.
 */
package tv.mitalin.iptv.addon

import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.TitleMatcher
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerRepository

/**
 * Starts one async fetch per addon in the receiver scope, waits for all of them, and returns their
 * results concatenated in addon order. nonDefaultCount is used only in the log line.
 */
suspend fun CoroutineScope.streamsForAddons(
    addons: List<AddonRepository.Addon>,
    type: String,
    nonDefaultCount: Int,
    id: String,
    useStreamSelectionTimeout: Boolean,
): List<Any?> {
    val jobs = addons.map { addon ->
        async {
            StremioClient.fetchStreams(
                addon.url,
                type,
                id,
                addon.displayName,
                addon.manifest?.logo,
                useStreamSelectionTimeout,
            )
        }
    }
    // If any fetch throws, awaitAll rethrows that failure instead of returning the other addons'
    // results.
    val results = jobs.awaitAll()
    val flat = results.flatten()
    // Counts results by runtime class name, with null entries under a null key. For example, three
    // streams and one null log as a count of 3 for the stream class and 1 for null.
    val counts = flat.groupingBy { it?.javaClass?.simpleName }.eachCount()
    DiagnosticLog.log(
        "streams",
        30,
        "aggregate type=$type addons=${addons.size} nonDefaultAddons=$nonDefaultCount total=${flat.size} emptyAddons=${results.count { it.isEmpty() }} shapes=$counts",
        "streams",
    )
    return flat
}

/**
 * Same fan-out as streamsForAddons, without logging: one async fetch per addon, with results
 * flattened in addon order.
 */
suspend fun CoroutineScope.subtitlesForAddons(
    addons: List<AddonRepository.Addon>,
    type: String,
    id: String,
): List<Any?> {
    val jobs = addons.map { addon ->
        async {
            StremioClient.fetchSubtitles(addon.url, type, id, addon.displayName)
        }
    }
    val results = jobs.awaitAll()
    return results.flatten()
}

/** Removes a trailing ":season:episode" part from an addon series id. */
fun stripSeriesEpisodeSuffix(rawId: String, movieSeriesId: Boolean = true): String {
    // When the caller says the id is not a series id, it comes back unchanged, prefixes included.
    if (!movieSeriesId) return rawId
    // Prefixes are removed even when no suffix follows, so addon_movie_tt1 comes back as tt1.
    val raw = rawId.removePrefix("addon_series_").removePrefix("addon_movie_")
    if (ServerIdCodec.isServerId(raw)) {
        // For server ids, only the text after the last colon is cut, whatever that text holds.
        return raw.substringBeforeLast(':')
    }
    // Only a suffix of two numeric segments is removed. tt123:1:5 becomes tt123, while tt123:5 is
    // kept as is.
    val seasonEpisode = Pattern.compile(":\\d+:\\d+$")
    return seasonEpisode.matcher(raw).replaceAll("")
}

/** Reads season and episode numbers from the end of a series id, or null if absent. */
fun parseSeriesSeasonEpisode(contentId: String?): Pair<Int, Int>? {
    // Null, empty and whitespace-only ids all give null.
    if (contentId.isNullOrBlank()) return null
    // Only series prefixes are removed here, so an addon_movie_ prefix stays in place and the id
    // is parsed with it.
    val raw = contentId.removePrefix("addon_series_").removePrefix("series_")
    if (ServerIdCodec.isServerId(raw)) {
        // For server ids, the segments at positions 1 and 2 after splitting on colons are read as
        // season and episode. Both must parse and be zero or more, or the result is null.
        val parts = raw.split(':')
        val season = parts.getOrNull(1)?.toIntOrNull()
        val episode = parts.getOrNull(2)?.toIntOrNull()
        if (season != null && episode != null && season >= 0 && episode >= 0) {
            return season to episode
        }
        return null
    }
    // Other ids need two numeric segments at the very end. show:2:7 gives (2, 7), and show:7 gives
    // null. Digit runs too large for an Int also give null through toIntOrNull.
    val match = Regex(":(\\d+):(\\d+)$").find(raw)
    val season = match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: return null
    val episode = match.groupValues.getOrNull(2)?.toIntOrNull() ?: return null
    return season to episode
}


/**
 * Instance state lives in the store. The only other state is the companion's shared preview map,
 * which every instance reads and writes.
 */
class AddonRepository(internal val store: AddonStore) {
    companion object {
        /**
         * Keyed by lowercased type plus id, for example movie_tt1. A later preview with the same
         * key replaces the earlier one. Only rememberPreviews writes here, and nothing in this
         * class removes entries.
         */
        private val seenPreviews = ConcurrentHashMap<String, MetaPreview>()

        private fun rememberPreviews(entries: List<MetaPreview>) {
            for (e in entries) {
                // Entries with a blank id or name are skipped, since the cached search matches on
                // names and dedupes on ids.
                if (e.id.isNotBlank() && e.name.isNotBlank()) {
                    seenPreviews["${e.type.lowercase()}_${e.id}"] = e
                }
            }
        }
    }

    data class Addon(
        val url: String,
        val manifest: AddonManifest?,
        val reachable: Boolean,
        val enabled: Boolean = true
    ) {
        val displayName: String
            get() = manifest?.name?.takeIf { it.isNotBlank() }
                ?: url.substringAfterLast('/', url).ifBlank { url }
    }

    val defaultAddonUrl: String
        get() = "https://v3-cinemeta.strem.io"

    val defaultSubtitleAddonUrl: String
        get() = "https://opensubtitles-v3.strem.io"

    suspend fun ensureDefaultAddonInstalled(): Boolean {
        // The store's seeding result is what this method returns; the manifest checks below do not
        // change it.
        val added = store.seedDefaultUrlsIfNeeded()
        val urls = store.installedUrls()
        for (baseUrl in listOf(defaultAddonUrl, defaultSubtitleAddonUrl)) {
            // A default URL that is not in the installed list is left alone and never fetched.
            if (urls.none { it.equals(baseUrl, ignoreCase = true) }) continue
            val cached = store.cachedManifest(baseUrl)
            // The subtitle default keeps any cached manifest. The main default is refetched when
            // it has no cached manifest, or when no cached catalog declares extras.
            if (cached != null) {
                if (!baseUrl.equals(defaultAddonUrl, ignoreCase = true)) continue
                if (cached.catalogs.orEmpty().any { !it.extra.isNullOrEmpty() }) continue
            }
            val fresh = StremioClient.fetchManifest(baseUrl)
            // A failed fetch leaves any existing cached manifest in place.
            if (fresh != null) store.cacheManifest(baseUrl, fresh)
        }
        return added
    }

    suspend fun installAddon(baseUrl: String): AddonManifest? {
        // Nothing is stored unless the manifest fetch succeeds. On success the URL is added to the
        // list and to the active profile, the manifest is cached, and both content caches are
        // cleared so listings pick up the new addon.
        val manifest = StremioClient.fetchManifest(baseUrl) ?: return null
        store.addUrl(baseUrl)
        store.addUrlToActiveProfile(baseUrl)
        store.cacheManifest(baseUrl, manifest)
        AddonMetaCache.clear()
        AddonCatalogCache.clear(store.context)
        return manifest
    }

    fun removeAddon(url: String): Boolean {
        // The caches are cleared only when the store reports that something changed.
        val removed = store.removeUrl(url)
        if (removed) {
            AddonMetaCache.clear()
            AddonCatalogCache.clear(store.context)
        }
        return removed
    }

    fun moveAddon(url: String, up: Boolean): Boolean {
        val moved = store.moveUrl(url, up)
        if (moved) {
            AddonMetaCache.clear()
            AddonCatalogCache.clear(store.context)
        }
        return moved
    }

    fun setAddonEnabled(url: String, enabled: Boolean) {
        // Unlike remove and move, the caches are cleared whether or not the flag actually changed.
        store.setEnabled(url, enabled)
        AddonMetaCache.clear()
        AddonCatalogCache.clear(store.context)
    }

    suspend fun refreshAddons() {
        // Dropping every cached manifest first makes installedAddons fetch each one again,
        // including disabled addons, and cache the results. The returned list is thrown away.
        store.clearManifestCache()
        AddonMetaCache.clear()
        AddonCatalogCache.clear(store.context)
        installedAddons(includeDisabled = true)
    }

    /**
     * All three checks must pass. The active policy must allow addons, it must permit the content
     * kind, and the rating must be allowed. Only the type "series" maps to series; every other
     * type is checked as vod. A new ParentalControl is built on each call.
     */
    internal fun permitted(type: String, classification: String?): Boolean {
        val pc = ParentalControl(store.context)
        return pc.activePolicy().addons &&
            pc.activePolicy().permits(
                if (type == "series") "series" else "vod"
            ) && pc.isRatingAllowed(classification)
    }

    /**
     * Runs on the IO dispatcher with one async job per URL, so slow manifests overlap, and the
     * result keeps the store's URL order. An addon whose manifest cannot be fetched is still
     * listed, marked unreachable with a null manifest, so callers filter on manifest != null.
     */
    suspend fun installedAddons(includeDisabled: Boolean = true): List<Addon> = withContext(Dispatchers.IO) {
        val urls = store.visibleUrls().filter { includeDisabled || store.isEnabled(it) }
        if (urls.isEmpty()) return@withContext emptyList()
        coroutineScope {
            urls.map { baseUrl ->
                async {
                    val cached = store.cachedManifest(baseUrl)
                    val manifest = cached ?: StremioClient.fetchManifest(baseUrl)
                    if (manifest != null) {
                        // Only newly fetched manifests are written back; cached ones are not
                        // rewritten.
                        if (cached == null) {
                            store.cacheManifest(baseUrl, manifest)
                        }
                        Addon(baseUrl, manifest, true, store.isEnabled(baseUrl))
                    } else {
                        Addon(baseUrl, null, false, store.isEnabled(baseUrl))
                    }
                }
            }.awaitAll()
        }
    }

    data class CatalogueEntry(
        val addonUrl: String,
        val addonName: String,
        val catalog: AddonCatalog
    ) {
        /**
         * A catalog named "Top" with type "tv" shows as "Top - Series", and one typed "movie" as
         * "Top - Movies". Any other type shows the bare name.
         */
        val displayTitle: String
            get() {
                val base = catalog.safeName
                val suffix = when (catalog.type.orEmpty().lowercase()) {
                    "series", "tv" -> "Series"
                    "movie" -> "Movies"
                    else -> null
                }
                return if (suffix != null) "$base - $suffix" else base
            }
        /**
         * Built in the same format as DiscoverCatalog.key, so the same catalog gets the same key
         * in both lists.
         */
        val key: String get() = "${addonUrl}_${catalog.type}_${catalog.id}"
    }

    data class StreamBatch(
        val addonId: String,
        val addonName: String,
        val streams: List<AddonStream>
    )

    suspend fun allCatalogs(): List<CatalogueEntry> {
        /**
         * Only enabled addons with a manifest count, and only their home catalogs are listed, in
         * addon order.
         */
        val addons = installedAddons(includeDisabled = false).filter { it.manifest != null }
        return buildList {
            for (addon in addons) {
                val manifest = addon.manifest ?: continue
                addAll(manifest.homeCatalogs.map { CatalogueEntry(addon.url, addon.displayName, it) })
            }
        }
    }

    suspend fun catalogRows(entry: CatalogueEntry, limit: Int = 0): List<MetaPreview> {
        if (!store.isEnabled(entry.addonUrl)) return emptyList()
        // The limit argument is sent as the skip offset, not as a cap on the row count. With the
        // default of 0, the first page is requested.
        val r = StremioClient.fetchCatalog(
            entry.addonUrl,
            entry.catalog.type,
            entry.catalog.id,
            skip = limit
        ).orEmpty().filter { permitted(it.type, it.classification) }.also { rememberPreviews(it) }
        return r
    }

    suspend fun discoverCatalogs(): List<DiscoverCatalog> {
        ensureDefaultAddonInstalled()
        val addons = installedAddons(includeDisabled = false).filter { it.manifest != null }
        return buildList {
            for (addon in addons) {
                val manifest = addon.manifest ?: continue
                catalogLoop@ for (catalog in manifest.safeCatalogs) {
                    // Ids are compared lowercased, and catalogs with these id patterns are dropped
                    // before their extras are looked at.
                    val id = catalog.id.lowercase()
                    if (id == "bp-search" ||
                        id.endsWith(":search.movie") ||
                        id.endsWith(":search.series") ||
                        id.endsWith(":calendar-videos") ||
                        id.endsWith(".search")
                    ) continue@catalogLoop
                    // Skip search-only catalogs: a required "search" extra, or
                    // extras that are all named "search".
                    val extra = catalog.extra.orEmpty()
                    val hasRequiredSearchExtra = extra.any { it.name.equals("search", true) && it.isRequired }
                    val isSearchOnlyExtra = extra.isNotEmpty() && extra.all { it.name.equals("search", true) }
                    if (hasRequiredSearchExtra || isSearchOnlyExtra) continue@catalogLoop
                    // Only catalogs whose required extras are a genre filter or
                    // the pager can be browsed here.
                    if (extra.any { it.isRequired && !it.name.equals("genre", true) && !it.name.equals("skip", true) }) continue@catalogLoop
                    val genreExtra = extra.firstOrNull { it.name.equals("genre", true) }
                    val genres = genreExtra?.options.orEmpty().filter { it.isNotBlank() }
                    // A *required* genre with no options to pick can never be browsed,
                    // so drop it. An optional genre needs no pick and is kept.
                    val genreRequired = genreExtra?.isRequired == true
                    if (genreRequired && genres.isEmpty()) continue@catalogLoop
                    // A catalog pages if skip appears either among its declared extras or in its
                    // extraSupported names.
                    val supportsSkip = extra.any { it.name.equals("skip", true) } ||
                        catalog.extraSupported?.any { it.equals("skip", true) } == true
                    val displayName = catalog.safeName
                    // The key uses the raw catalog type, while the stored type is trimmed and
                    // lowercased. A catalog typed " Movie" keeps that spelling in its key but is
                    // stored as "movie".
                    add(
                        DiscoverCatalog(
                            key = "${addon.url}_${catalog.type}_${catalog.id}",
                            addonUrl = addon.url,
                            addonName = addon.displayName,
                            catalogId = catalog.id,
                            catalogName = displayName,
                            type = catalog.type.trim().lowercase(),
                            genres = genres,
                            genreRequired = genreRequired,
                            supportsSkip = supportsSkip
                        )
                    )
                }
            }
        }
    }

    data class DiscoverCatalog(
        val key: String,
        val addonUrl: String,
        val addonName: String,
        val catalogId: String,
        val catalogName: String,
        val type: String,
        val genres: List<String>,
        // True when the catalog's genre extra is marked as required.
        val genreRequired: Boolean,
        val supportsSkip: Boolean
    )

    /**
     * Random sample of previews gathered from the rows of every home catalog.
     */
    suspend fun discoverPreviews(limit: Int = 30): List<MetaPreview> {
        /**
         * Catalogs are fetched one after another, each at its first page, and then everything is
         * shuffled. Three catalogs of 100 rows fetch 300 previews and keep 30.
         */
        return allCatalogs().flatMap { catalogRows(it) }.shuffled().take(limit)
    }

    // Strips separators, years and release tags from a file-style title.
    private fun cleanTitle(input: String): String {
        // "The.Matrix.1999.1080p.BluRay.x264" becomes "The Matrix 1999 1080p BluRay x264". The
        // year and tags are then cut, and collapsing the spaces leaves "The Matrix". A name made
        // only of a year or tags ends up blank.
        return input
            .replace(Regex("[._]+"), " ")
            .replace(Regex("\\((19|20)\\d{2}\\)"), " ")
            .replace(Regex("\\b(19|20)\\d{2}\\b"), " ")
            .replace(
                Regex("(?i)\\b(4k|2160p|1080p|720p|480p|bluray|blu-ray|webrip|web-dl|webdl|remux|hdr|hdr10|x264|x265|h264|h265|hevc|av1|aac|dts|dd5|dd\\+?|truehd|atmos|dolby)\\b"),
                " "
            )
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Fill in artwork and details for a preview that has no poster by
     * searching the installed addons for its cleaned title. Returns the
     * input preview when nothing matches.
     */
    suspend fun enrichBarePreview(preview: MetaPreview): MetaPreview {
        // A preview that already has a poster is returned without any search.
        if (!preview.poster.isNullOrBlank()) return preview
        val cleaned = cleanTitle(preview.name)
        // When cleaning leaves nothing, for example the name "1080p", no search is made.
        if (cleaned.isBlank()) return preview
        val results = searchAll(cleaned)
        // Takes the first hit from searchAll. That list puts series before movies, so a series
        // with the same title wins over a movie.
        val match = results.firstOrNull() ?: return preview
        // Each field from the match wins, and the preview's own value is kept only where the match
        // has null. The name is kept only when the match's name is blank.
        return preview.copy(
            name = match.name.ifBlank { preview.name },
            poster = match.poster ?: preview.poster,
            background = match.background ?: preview.background,
            logo = match.logo ?: preview.logo,
            description = match.description ?: preview.description,
            year = match.year ?: preview.year,
            released = match.released ?: preview.released,
            imdbRating = match.imdbRating ?: preview.imdbRating,
            genres = match.genres ?: preview.genres,
            cast = match.cast ?: preview.cast,
            director = match.director ?: preview.director,
            runtime = match.runtime ?: preview.runtime
        )
    }

    suspend fun fetchDiscoverPage(
        catalog: DiscoverCatalog,
        genre: String?,
        skip: Int = 0
    ): List<MetaPreview>? {
        // A disabled addon gives an empty list, so callers can tell it apart from a failed fetch,
        // which gives null.
        if (!store.isEnabled(catalog.addonUrl)) return emptyList()
        // A blank genre sends no genre extra, which asks for the unfiltered catalogue.
        val extra = if (!genre.isNullOrBlank()) mapOf("genre" to genre) else emptyMap()
        val r = StremioClient.fetchCatalog(
            catalog.addonUrl,
            catalog.type,
            catalog.catalogId,
            extra,
            skip
        ) ?: return null  // null signals a failed fetch
        val permitted = r.filter { permitted(it.type, it.classification) }
        // Only permitted previews go into the shared map, and the same filtered list is returned.
        rememberPreviews(permitted)
        return permitted
    }

    suspend fun searchAll(query: String): List<MetaPreview> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return coroutineScope {
            // Both types are searched in parallel on IO. The merged list puts series first, and
            // distinctBy keeps the first copy of each type and id.
            val moviesDeferred = async(Dispatchers.IO) { searchCatalog("movie", q) }
            val seriesDeferred = async(Dispatchers.IO) { searchCatalog("series", q) }
            val movies = moviesDeferred.await()
            val series = seriesDeferred.await()
            (series + movies).distinctBy { "${it.type}_${it.id}" }
        }
    }

    suspend fun searchCatalog(type: String, query: String): List<MetaPreview> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()

        // Runs before every search, so a removed default's manifest may be fetched again here.
        ensureDefaultAddonInstalled()
        // Addons with more search-capable catalogs are queried first, so their results lead the
        // merged list.
        val sorted = installedAddons(includeDisabled = false).filter { it.manifest != null }
            .sortedByDescending { addon -> addon.manifest?.safeCatalogs?.count { it.supportsSearch } ?: 0 }

        // Queries one search-capable catalog of the given type per addon, in parallel.
        suspend fun queryRemote(addons: List<Addon>, type: String, searchTerm: String): List<MetaPreview> =
            coroutineScope {
                addons.mapNotNull { addon ->
                    val manifest = addon.manifest!!
                    val searchable = manifest.safeCatalogs.filter {
                        it.type.equals(type, ignoreCase = true) && it.supportsSearch
                    }
                    // Prefers a searchable catalog whose id contains "search", and otherwise takes
                    // the first searchable one. Addons with none are left out of the query.
                    val catalog = searchable.firstOrNull { it.id.contains("search", ignoreCase = true) }
                        ?: searchable.firstOrNull()
                    if (catalog != null) {
                        async(Dispatchers.IO) {
                            StremioClient.fetchCatalog(
                                addon.url,
                                catalog.type,
                                catalog.id,
                                mapOf("search" to searchTerm),
                                0
                            ).orEmpty()
                        }
                    } else null
                }.awaitAll().flatten()
            }

        // Remote hits are filtered for parental rules and remembered before the fallback step.
        val fromRemote = queryRemote(sorted, type, q)
            .filter { permitted(it.type, it.classification) }
            .also { rememberPreviews(it) }

        // When the remote search comes up short, probe further queries and keep
        // the results whose title, cast or director match the query.
        val fallbackMatches = if (fromRemote.size < 5) {
            // Each variant from TitleMatcher runs the full per-addon query, and all variants run
            // in parallel.
            val probes = TitleMatcher.variants(q)
            if (probes.isNotEmpty()) {
                val probed = coroutineScope {
                    probes.map { term ->
                        async(Dispatchers.IO) { queryRemote(sorted, type, term) }
                    }.awaitAll().flatten()
                }
                // Probed results are remembered before the title check, so previews that fail the
                // match still enter the shared map.
                probed
                    .filter { permitted(it.type, it.classification) }
                    .also { rememberPreviews(it) }
                    .filter { preview ->
                        TitleMatcher.match(
                            q,
                            preview.name,
                            preview.castNames.joinToString(", "),
                            preview.directorNames.joinToString(", ")
                        ) != null
                    }
            } else emptyList()
        } else emptyList()

        // Scans every remembered preview of the requested type for the query, ignoring case, and
        // orders them by where the match starts. For the query "star", "Star Trek" (index 0) comes
        // before "Lone Star" (index 5). The parental check runs again here, at read time.
        val cachedFuzzyMatches = seenPreviews.values.asSequence()
            .filter { it.type.equals(type, ignoreCase = true) && permitted(it.type, it.classification) }
            .mapNotNull { p -> p.name.indexOf(q, ignoreCase = true).takeIf { it >= 0 }?.let { p to it } }
            .sortedBy { it.second }
            .map { it.first }
            .toList()

        // Results keep this order: remote, then probed, then cached. The first copy of each type
        // and id wins, and at most 60 are returned.
        return (fromRemote + fallbackMatches + cachedFuzzyMatches)
            .distinctBy { "${it.type}_${it.id}" }
            .take(60)
    }

    suspend fun meta(type: String, id: String, extra: Boolean = false): MetaDetail? {
        // "tv" and "anime" are looked up as series. Any other type is passed on as given, with its
        // original case.
        val stremioType = when (type.lowercase()) {
            "series", "tv", "anime" -> "series"
            else -> type
        }
        // The season and episode suffix is removed only for series, so every episode id resolves
        // to the same show's meta.
        val cleanId = stripSeriesEpisodeSuffix(id, stremioType.equals("series", ignoreCase = true))

        if (ServerIdCodec.isServerId(cleanId)) {
            return ServerRepository(store.appContext).meta(stremioType, cleanId)
        }

        ensureDefaultAddonInstalled()
        val isSeries = stremioType.equals("series", ignoreCase = true)

        val cached = AddonMetaCache.get(stremioType, cleanId)
        if (cached != null) {
            // A cached entry is used only if its source addon is still enabled and, for series, it
            // lists videos. An entry with no source URL is never used.
            val usable = cached.takeIf {
                val enabled = it.sourceAddonUrl?.let { url -> store.isEnabled(url) } == true
                val videos = it.videos?.isNotEmpty() == true
                enabled && (!isSeries || videos)
            }
            if (usable != null) {
                // A usable cached entry that fails the parental check returns null without asking
                // the addons.
                return if (permitted(stremioType, usable.classification)) usable else null
            }
        }

        val installed = installedAddons(includeDisabled = false).filter { it.manifest != null }
        // Keeps addons whose metaMatchRank is below 2, ordered by rank and then by URL. If none
        // qualify, every installed addon is tried in installed order.
        val metaCandidates = installed.map { it to it.manifest!!.metaMatchRank(stremioType, cleanId) }
            .filter { it.second < 2 }
            .sortedWith(compareBy<Pair<Addon, Int>>({ it.second }, { it.first.url }))
            .map { it.first }
        val candidates = if (metaCandidates.isNotEmpty()) metaCandidates else installed
        var fallback: MetaDetail? = null
        for (candidate in candidates) {
            val primary = StremioClient.fetchMeta(candidate.url, stremioType, cleanId, extra)
            val fetched = primary
                ?: if (stremioType != type) StremioClient.fetchMeta(candidate.url, type, cleanId, extra) else null
            if (fetched == null) continue
            val value = fetched.copy(sourceAddonUrl = candidate.url)
            // A series without episodes is held back as a fallback, taken from the first such
            // addon, while the loop keeps looking for one that lists episodes.
            if (isSeries && value.videos.isNullOrEmpty()) {
                if (fallback == null) fallback = value
                continue
            }
            // The result is cached and its origin saved before the parental check, so a blocked
            // result is still stored.
            AddonMetaCache.put(stremioType, cleanId, value)
            PlaybackOriginStore(store.context).saveContentOrigin(
                stremioType, cleanId,
                PlaybackAuthorisation.Origin(addonUrl = candidate.url, classification = fetched.classification)
            )
            return if (permitted(stremioType, value.classification)) value else null
        }
        // With no addon returning episodes, the first episode-less series is used; if no addon
        // returned anything, the result is null.
        val finalValue = fallback ?: return null
        AddonMetaCache.put(stremioType, cleanId, finalValue)
        PlaybackOriginStore(store.context).saveContentOrigin(
            stremioType, cleanId,
            PlaybackAuthorisation.Origin(addonUrl = finalValue.sourceAddonUrl, classification = finalValue.classification)
        )
        return if (permitted(stremioType, finalValue.classification)) finalValue else null
    }

    suspend fun subtitles(type: String, id: String): List<AddonSubtitle> {
        // Skip subtitle-addon lookups for server ids
        if (ServerIdCodec.isServerId(id)) return emptyList()

        val addons = installedAddons(includeDisabled = false).filter { it.manifest != null }
        return coroutineScope {
            // Only AddonSubtitle entries are kept; results of any other shape are dropped.
            subtitlesForAddons(addons, type, id).filterIsInstance<AddonSubtitle>()
        }
    }

    suspend fun streams(type: String, id: String, userInitiated: Boolean = true): List<AddonStream> {
        // Server ids get their streams from the server repository
        if (ServerIdCodec.isServerId(id)) {
            val streamBatches = ServerRepository(store.appContext).streams(type, id)
            return streamBatches.flatMap { it.streams }
        }

        val metaType = if (isSeriesType(type)) "series" else type
        // The cache lookup uses the raw type, not metaType. When nothing is cached, the
        // classification passed is null.
        val cachedMeta = AddonMetaCache.get(type, id)
        if (!permitted(metaType, cachedMeta?.classification)) {
            DiagnosticLog.log("streams", "gate=parental type=$type")
            return emptyList()
        }

        val addons = installedAddons(includeDisabled = false).filter { it.manifest != null }
        // Counts addons other than the two defaults, comparing case-insensitively. The count is
        // used only in the aggregate log line.
        val nonSubtitleCount = addons.count { it.url.lowercase() !in setOf(defaultAddonUrl.lowercase(), defaultSubtitleAddonUrl.lowercase()) }

        return coroutineScope {
            // userInitiated is passed on as useStreamSelectionTimeout, and only AddonStream
            // entries are kept.
            streamsForAddons(addons, type, nonSubtitleCount, id, userInitiated).filterIsInstance<AddonStream>()
        }
    }
}
