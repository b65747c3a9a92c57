/*
 * Merges series details from four sources in turn: the memory cache, the provider's stored info,
 * the panel's series detail and external metadata. Each source is used only when its title is
 * compatible with the seed name. A result marked enriched is served from memory without new
 * lookups. Otherwise the panel detail and external metadata are fetched in parallel with timeouts,
 * and each field takes the first non-blank value. The merged info is then written back to the
 * memory caches and, when a lookup returned data, to a JSON file in the app's files directory.
 */
package app.vod

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.SeriesInfo
import tv.mitalin.iptv.data.model.SeriesItem

// Builds series details from the memory cache, the stored provider info and external metadata,
// then keeps the merged result in memory and on disk.
object SeriesInfoFetcher {
    suspend fun fetchSeriesInfo(
        seriesId: Long,
        providerId: Int,
        seed: SeriesItem?,
        fallbackTitle: String,
        api: CatalogueCache,
        resolveApi: XtreamClient?,
        providerCover: String?,
    ): SeriesInfo {
        // The key combines series and provider, for example "42:3", and is shared by all the
        // MetaLookup caches touched here.
        val key = "$seriesId:$providerId"
        val seedName = seed?.name?.takeIf { it.isNotBlank() } ?: fallbackTitle
        val cached = MetaLookup.seriesInfoCache[key]
        if (cached != null) {
            // A cached entry whose title does not match belongs to another series, so its info,
            // enriched mark and memoised rating are all dropped before rebuilding.
            if (!MetaLookup.isTitleCompatible(cached.name, seedName)) {
                MetaLookup.seriesInfoCache.remove(key)
                MetaLookup.enrichedSeriesKeys.remove(key)
                MetaLookup.seriesMetaCache.remove(key)
            } else if (MetaLookup.enrichedSeriesKeys.contains(key)) {
                // Only the returned copy loses a blocked logo; the cached entry keeps it.
                val logoUrl = if (MetaLookup.isLogoBlocked(cached.logoUrl)) {
                    cached.copy(logoUrl = null)
                } else {
                    cached
                }
                return logoUrl
            }
        }

        val stored = api.getSeriesInfo(providerId, seriesId)
        val compatibleLocal = stored?.takeIf { MetaLookup.isTitleCompatible(it.name, seedName) }
        // Stored info with a mismatched title is ignored, and its memoised rating is cleared so it
        // cannot carry over.
        if (compatibleLocal == null && stored != null) {
            MetaLookup.seriesMetaCache.remove(key)
        }

        val displayTitle = compatibleLocal?.name ?: seed?.name ?: fallbackTitle
        val localTitle = if (displayTitle.isNotBlank()) displayTitle else fallbackTitle
        val localYear = compatibleLocal?.year ?: seed?.year ?: MetaLookup.extractYear(localTitle)
        // Strong means a backdrop and a plot are both present, either in compatible stored info or
        // in the seed.
        val hasStrong = (
            !compatibleLocal?.backdropUrl.isNullOrBlank() &&
                !compatibleLocal?.plot.isNullOrBlank()
            ) ||
            (!seed?.backdropUrl.isNullOrBlank() && !seed?.plot.isNullOrBlank())

        // Stored info that is already complete needs no external lookup.
        compatibleLocal?.let { local ->
            val logoKnown = !local.logoUrl.isNullOrBlank()
            if (
                !local.backdropUrl.isNullOrBlank() &&
                !local.plot.isNullOrBlank() &&
                logoKnown &&
                !MetaLookup.isLogoBlocked(local.logoUrl)
            ) {
                // Complete stored info is cached and marked enriched, so later calls return at the
                // cache check.
                MetaLookup.seriesInfoCache[key] = local
                MetaLookup.enrichedSeriesKeys.add(key)
                return local
            }
        }

        // The panel detail is requested only when no compatible stored info exists, a client is
        // available and no strong data is present. External metadata is fetched in every case.
        val shouldResolve = compatibleLocal == null && resolveApi != null && !hasStrong
        val resolved = coroutineScope {
            resolveSeriesMeta(
                shouldResolve,
                resolveApi,
                providerId,
                hasStrong,
                localTitle,
                localYear,
                compatibleLocal,
                seed,
            )
        }
        val detail = resolved.first
        val seriesItem = detail?.first
        val meta = resolved.second
        // The IMDb id is the first candidate that begins with "tt". For example, a detail id
        // "12345" is skipped in favour of a seed id "tt123".
        val linkedImdb = sequenceOf(
            detail?.second,
            seriesItem?.imdbId,
            seed?.imdbId,
            compatibleLocal?.imdbId,
        ).firstOrNull { it?.startsWith("tt") == true }
        val imdbVal = linkedImdb
        // The TMDB id is the first positive candidate; when none is positive, it is 0.
        val linkedTmdb = sequenceOf(
            seriesItem?.tmdbId,
            seed?.tmdbId,
            compatibleLocal?.tmdbId,
        ).firstOrNull { it != null && it > 0 } ?: 0
        val tmdb = linkedTmdb

        val seedRatingVal = MetaLookup.formatRating(seed?.rating, seed?.rating5Based)
        val detailRatingVal = MetaLookup.formatRating(seriesItem?.rating, null)
        val localRatingVal = MetaLookup.formatRating(compatibleLocal?.rating, null)
        val deviceRatingVal = MetaLookup.formatRating(meta?.imdbRating, null)
        // The first rating chosen for a key is memoised with putIfAbsent, so later calls keep that
        // value even if their sources differ. The priority order is seed, stored, external, then
        // panel detail.
        val memoRatingVal = MetaLookup.seriesMetaCache[key]
        val rt = if (memoRatingVal == null) {
            val chosen = seedRatingVal ?: localRatingVal ?: deviceRatingVal ?: detailRatingVal
            if (chosen != null) {
                MetaLookup.seriesMetaCache.putIfAbsent(key, chosen)
            }
            chosen
        } else {
            memoRatingVal
        }

        // The base comes from the panel detail when it was returned, otherwise from compatible
        // stored info, and otherwise from the seed alone.
        val baseInfo = if (seriesItem != null) {
            val name = if (seriesItem.name.isBlank()) localTitle else seriesItem.name
            val posterUrl = seriesItem.posterUrl ?: seed?.posterUrl ?: providerCover
            // The detail's backdrop is normalised against its poster or the provider cover. If
            // that yields null, the seed's backdrop is tried instead.
            val backdropUrl = MetaLookup.normalizeImageUrl(
                seriesItem.backdropUrl,
                seriesItem.posterUrl ?: providerCover,
            ) ?: MetaLookup.normalizeImageUrl(seed?.backdropUrl, providerCover)
            SeriesInfo(
                providerId,
                name,
                posterUrl,
                backdropUrl,
                seriesItem.genre ?: seed?.genre,
                seriesItem.cast ?: seed?.cast,
                seriesItem.director ?: seed?.director,
                seriesItem.plot ?: seed?.plot,
                rt,
                seriesItem.year ?: localYear ?: MetaLookup.extractYear(seriesItem.name),
                seed?.runtime ?: 0,
                seed?.youtubeTrailer,
                seed?.classification,
                imdbVal?.let { "https://images.metahub.space/logo/medium/$it/img" } ?: seed?.logoUrl,
                tmdb,
                imdbVal,
            )
        } else if (compatibleLocal != null) {
            // Stored info keeps its own fields; only the rating (when one was chosen) and both ids
            // are replaced.
            compatibleLocal.copy(
                rating = rt ?: compatibleLocal.rating,
                tmdbId = tmdb,
                imdbId = imdbVal,
            )
        } else {
            SeriesInfo(
                providerId,
                localTitle,
                seed?.posterUrl ?: providerCover,
                MetaLookup.normalizeImageUrl(seed?.backdropUrl, providerCover),
                seed?.genre,
                seed?.cast,
                seed?.director,
                seed?.plot,
                rt,
                localYear,
                seed?.runtime ?: 0,
                seed?.youtubeTrailer,
                seed?.classification,
                seed?.logoUrl,
                tmdb,
                imdbVal,
            )
        }

        // Fill whatever is still missing from the external metadata.
        val resolvedLogo = baseInfo.logoUrl?.takeIf { it.isNotBlank() }
            ?: imdbVal?.let { "https://images.metahub.space/logo/medium/$it/img" }
            ?: meta?.logo
        // A blocked logo is dropped here after all fallbacks, so the result never carries a
        // blocked logo.
        val visibleLogo = resolvedLogo?.takeIf { !MetaLookup.isLogoBlocked(it) }
        val backdropUrl = baseInfo.backdropUrl?.takeIf { it.isNotBlank() }
            ?: MetaLookup.normalizeImageUrl(meta?.background, baseInfo.posterUrl)
            ?: imdbVal?.let { "https://images.metahub.space/background/medium/$it/img" }
        val genre = baseInfo.genre?.takeIf { it.isNotBlank() }
            ?: meta?.genres?.joinToString(", ")
        val cast = baseInfo.cast?.takeIf { it.isNotBlank() }
            ?: meta?.castNames?.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val director = baseInfo.director?.takeIf { it.isNotBlank() }
            ?: meta?.directorNames?.takeIf { it.isNotEmpty() }?.joinToString(", ")
        val plot = baseInfo.plot?.takeIf { it.isNotBlank() } ?: meta?.description
        val year = baseInfo.year ?: meta?.year?.take(4)?.toIntOrNull()
        // The external runtime is converted to whole minutes by integer division, so 2700 seconds
        // become 45.
        val runtime = if (baseInfo.runtime > 0) {
            baseInfo.runtime
        } else {
            MetaLookup.runtimeSeconds(meta?.runtime) / 60
        }
        val info = baseInfo.copy(
            backdropUrl = backdropUrl,
            genre = genre,
            cast = cast,
            director = director,
            plot = plot,
            rating = rt,
            year = year,
            runtime = runtime,
            logoUrl = visibleLogo,
        )

        MetaLookup.seriesInfoCache[key] = info
        val genreText = info.genre?.takeIf { it.isNotBlank() }
        if (genreText != null) {
            // The genre text is split into a trimmed set without empty entries: "Drama, Comedy,"
            // becomes {"Drama", "Comedy"}.
            MetaLookup.genresByContentKey[key] = genreText.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            val genreTitle = info.name?.takeIf { it.isNotBlank() } ?: localTitle
            MetaLookup.recordGenres("series", genreTitle, genreText)
        }
        // The result is marked enriched when any lookup returned data or the inputs were already
        // strong, which lets the next call skip all lookups.
        if (seriesItem != null || meta != null || hasStrong) {
            MetaLookup.enrichedSeriesKeys.add(key)
        }
        if (seriesItem != null || meta != null) {
            try {
                // The file name embeds both ids, and each write replaces the previous copy for
                // that series and provider.
                val file = File(api.context.filesDir, "series_info_${seriesId}_${providerId}.json")
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8), 32768).use { writer ->
                    MetaLookup.gson.toJson(info, writer)
                }
            } catch (e: Exception) {
                // The disk copy is optional; the merged info is returned either way.
            }
        }
        return info
    }

    // The panel's detail of the series (with its IMDb id) and the outside metadata, fetched side
    // by side; each is null on failure or timeout. The outside lookup waits less when the panel
    // already gave a backdrop and plot.
    private suspend fun resolveSeriesMeta(
        shouldResolve: Boolean,
        client: XtreamClient?,
        seriesId: Int,
        hasStrong: Boolean,
        title: String,
        year: Int?,
        local: SeriesInfo?,
        seed: SeriesItem?,
    ): Pair<Pair<SeriesItem?, String?>?, MetaDetail?> = coroutineScope {
        val detail = async {
            // A failure and a timeout after 1400 ms both yield null.
            if (!shouldResolve || client == null) return@async null
            withTimeoutOrNull(1400L) { runCatching { client.getSeriesDetails(seriesId) }.getOrNull() }
        }
        val meta = async {
            val plotMissing = (local?.plot ?: seed?.plot).isNullOrBlank()
            // The external lookup gets 550 ms when strong data exists and 1200 ms otherwise. Both
            // requests start before either is awaited, so the total wait is bounded by the longer
            // timeout.
            withTimeoutOrNull(if (hasStrong) 550L else 1200L) {
                MetaLookup.resolveMetaDetail("series", title, year, plotMissing)
            }
        }
        Pair(detail.await(), meta.await())
    }
}
