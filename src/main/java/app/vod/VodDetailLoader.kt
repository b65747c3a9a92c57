/*
 * Builds the detail record for one VOD stream by merging a cached result, the repository's info
 * record, ParallelLoadTask results and the stream's own list fields. Results live in MetaLookup's
 * shared maps keyed by source id and stream index. A key marked as enriched lets later calls
 * return the cached record at once. Records built from external lookups are also written as JSON
 * to the app's files directory.
 */
package app.vod

import java.io.File
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream

class VodDetailLoader(
    private val sourceId: Long,
    private val streamIndex: Int,
    private val stream: VodStream?,
    private val fallbackTitle: String,
    private val repository: CatalogueCache,
    private val fallbackPosterUrl: String?,
    private val metaHelper: XtreamClient?
) {
    suspend fun load(): VodDetail {
        // Cache keys look like "12:4051" for source 12 and stream 4051; a stream with a blank name
        // is matched against the fallback title instead.
        val cacheKey = "$sourceId:$streamIndex"
        val streamName = stream?.name?.ifBlank { null } ?: fallbackTitle

        // A cached record whose name no longer fits the stream name is dropped along with its
        // enriched mark and cached rating. A fitting record is returned only if enriched, with a
        // blocked logo stripped from the returned copy; otherwise loading runs again.
        MetaLookup.vodDetailCache[cacheKey]?.let { cached ->
            if (!MetaLookup.isTitleCompatible(cached.name, streamName)) {
                MetaLookup.vodDetailCache.remove(cacheKey)
                MetaLookup.enrichedVodKeys.remove(cacheKey)
                MetaLookup.seriesMetaCache.remove(cacheKey)
            } else if (cacheKey in MetaLookup.enrichedVodKeys) {
                return if (MetaLookup.isLogoBlocked(cached.logoUrl)) cached.copy(logoUrl = null) else cached
            }
        }

        // Primary Xtream info
        val rawXtream = repository.getVodInfo(streamIndex, sourceId)
        // The info record is used only if its name lacks the "Movie #" prefix, fits the stream
        // name, and it carries at least one of synopsis, backdrop or cast.
        val xtreamInfo = rawXtream?.takeIf { info ->
            info.name?.startsWith("Movie #") != true &&
                MetaLookup.isTitleCompatible(info.name, streamName) &&
                !(info.synopsis.isNullOrBlank() && info.backdropUrl.isNullOrBlank() && info.cast.isNullOrBlank())
        }
        // A mismatched record also clears the cached rating for this key so it is rebuilt below.
        if (rawXtream != null && !MetaLookup.isTitleCompatible(rawXtream.name, streamName)) {
            MetaLookup.seriesMetaCache.remove(cacheKey)
        }

        // Blankness is checked only on the first non-null name, so an empty info name falls
        // straight to the fallback title rather than to the stream name.
        val cleanTitle = (xtreamInfo?.name ?: stream?.name ?: fallbackTitle)
            .takeIf { it.isNotBlank() } ?: fallbackTitle
        val year = xtreamInfo?.year
            ?: stream?.year
            ?: MetaLookup.extractYear(cleanTitle)

        val hasRichXtream = xtreamInfo != null && !xtreamInfo.backdropUrl.isNullOrBlank() && !xtreamInfo.synopsis.isNullOrBlank()

        // Rich Xtream info with a usable logo needs no further lookups
        if (hasRichXtream && xtreamInfo!!.logoUrl?.isNotBlank() == true && !MetaLookup.isLogoBlocked(xtreamInfo.logoUrl)) {
            // A record with backdrop, synopsis and an allowed logo is cached and marked enriched
            // as is, skipping the parallel lookups and the rating merge.
            val detail = xtreamInfo
            MetaLookup.vodDetailCache[cacheKey] = detail
            MetaLookup.enrichedVodKeys.add(cacheKey)
            return detail
        }

        val (aiMeta, lookup) = ParallelLoadTask(xtreamInfo, metaHelper, streamIndex, hasRichXtream, cleanTitle, year, stream).run()

        // Only ids starting with "tt" are kept; the TMDB id must be positive, and 0 means none.
        val normalizedImdbId = aiMeta?.imdbId?.takeIf { it.startsWith("tt") }
            ?: xtreamInfo?.imdbId?.takeIf { it.startsWith("tt") }
        val tmdbId = aiMeta?.tmdbId?.takeIf { it > 0 }
            ?: stream?.tmdbId?.takeIf { it > 0 }
            ?: xtreamInfo?.tmdbId?.takeIf { it > 0 }
            ?: 0

        val listRating = MetaLookup.formatRating(stream?.rating, stream?.rating5Based)
        val aiRating = MetaLookup.formatRating(aiMeta?.rating, null)
        val xtreamRating = MetaLookup.formatRating(xtreamInfo?.rating, null)
        val metahubRating = MetaLookup.formatRating(lookup?.imdbRating, null)

        // A rating already cached for the key wins. Otherwise the list rating is tried first, then
        // the info record's, the lookup's and the task's, and only a non-null result is stored.
        val detail = MetaLookup.seriesMetaCache[cacheKey] ?: run {
            val res = listRating ?: xtreamRating ?: metahubRating ?: aiRating
            if (res != null) MetaLookup.seriesMetaCache.putIfAbsent(cacheKey, res)
            res
        }

        val baseDetail = when {
            aiMeta != null -> {
                val finalTitle = if (aiMeta.name.isNullOrBlank() || aiMeta.name!!.startsWith("Movie #")) cleanTitle else aiMeta.name
                val finalPoster = aiMeta.posterUrl ?: stream?.posterUrl ?: fallbackPosterUrl
                val finalBackdrop = MetaLookup.normalizeImageUrl(aiMeta.backdropUrl, aiMeta.posterUrl ?: fallbackPosterUrl) ?: MetaLookup.normalizeImageUrl(stream?.backdropUrl, fallbackPosterUrl)
                val finalGenre = aiMeta.genre ?: stream?.genre
                val finalCast = aiMeta.cast ?: stream?.cast
                val finalDirector = aiMeta.director ?: stream?.director
                val finalPlot = aiMeta.plot ?: stream?.synopsis
                
                // The year is taken first from a year match in the release date, then in the
                // task's name, then from extractYear on the date, the earlier year, and
                // extractYear on the name.
                val eventsYear = aiMeta.releaseDate?.takeIf { it.isNotBlank() }?.let { MetaLookup.yearWordLookup.find(it)?.value?.toIntOrNull() }
                    ?: aiMeta.name?.takeIf { it.isNotBlank() }?.let { MetaLookup.yearWordLookup.find(it)?.value?.toIntOrNull() }
                    ?: MetaLookup.extractYear(aiMeta.releaseDate)
                    ?: year
                    ?: MetaLookup.extractYear(aiMeta.name)
                    
                // Duration strings are parsed by colon count: "1:30:00" gives 5400 seconds,
                // "95:20" gives 5720, and "95" is read as minutes, giving 5700. A non-positive
                // result falls back to the stream's runtime.
                val finalRuntime = aiMeta.durationSecs?.takeIf { it > 0 } ?: aiMeta.duration?.takeIf { it.isNotBlank() }?.let { dur ->
                    val parts = dur.split(':').mapNotNull { it.toIntOrNull() }
                    when (parts.size) {
                        3 -> (parts[0] * 3600) + (parts[1] * 60) + parts[2]
                        2 -> (parts[0] * 60) + parts[1]
                        else -> (dur.toIntOrNull() ?: 0) * 60
                    }
                }?.takeIf { it > 0 } ?: (stream?.runtimeSecs ?: 0)

                VodDetail(
                    vodId = streamIndex,
                    name = finalTitle,
                    posterUrl = finalPoster,
                    backdropUrl = finalBackdrop,
                    genre = finalGenre,
                    cast = finalCast,
                    director = finalDirector,
                    synopsis = finalPlot,
                    rating = detail,
                    year = eventsYear,
                    runtimeSecs = finalRuntime,
                    classification = stream?.classification,
                    logoUrl = normalizedImdbId?.let { "https://images.metahub.space/logo/medium/$it/img" } ?: stream?.logoUrl,
                    imdbId = normalizedImdbId,
                    tmdbId = tmdbId
                )
            }
            // Without task results the info record is kept, with the merged rating when present
            // and the normalized ids.
            xtreamInfo != null -> xtreamInfo.copy(rating = detail ?: xtreamInfo.rating, imdbId = normalizedImdbId, tmdbId = tmdbId)
            else -> {
                VodDetail(
                    vodId = streamIndex,
                    name = cleanTitle,
                    posterUrl = stream?.posterUrl ?: fallbackPosterUrl,
                    backdropUrl = MetaLookup.normalizeImageUrl(stream?.backdropUrl, fallbackPosterUrl),
                    genre = stream?.genre,
                    cast = stream?.cast,
                    director = stream?.director,
                    synopsis = stream?.synopsis,
                    rating = detail,
                    year = year,
                    runtimeSecs = stream?.runtimeSecs ?: 0,
                    classification = stream?.classification,
                    logoUrl = stream?.logoUrl,
                    imdbId = normalizedImdbId,
                    tmdbId = tmdbId
                )
            }
        }

        // Logo order is the record's own logo, then a URL built from the IMDb id, then the
        // lookup's logo. A blocked URL is dropped at the end.
        var logoUrl = baseDetail.logoUrl?.takeIf { it.isNotBlank() }
            ?: if (normalizedImdbId != null) "https://images.metahub.space/logo/medium/$normalizedImdbId/img" else lookup?.logo
        if (logoUrl != null && MetaLookup.isLogoBlocked(logoUrl)) logoUrl = null

        val backdropUrl = baseDetail.backdropUrl?.takeIf { it.isNotBlank() }
            ?: MetaLookup.normalizeImageUrl(lookup?.background, baseDetail.posterUrl)
            ?: if (normalizedImdbId != null) "https://images.metahub.space/background/medium/$normalizedImdbId/img" else null

        // Blank fields are filled from the lookup; its year keeps the first four characters, so
        // "2019-05-01" becomes 2019.
        val finalDetail = baseDetail.copy(
            backdropUrl = backdropUrl,
            genre = baseDetail.genre?.takeIf { it.isNotBlank() } ?: lookup?.genres?.joinToString(", "),
            cast = baseDetail.cast?.takeIf { it.isNotBlank() } ?: lookup?.castNames?.takeIf { it.isNotEmpty() }?.joinToString(", "),
            director = baseDetail.director?.takeIf { it.isNotBlank() } ?: lookup?.directorNames?.takeIf { it.isNotEmpty() }?.joinToString(", "),
            synopsis = baseDetail.synopsis?.takeIf { it.isNotBlank() } ?: lookup?.description,
            rating = detail,
            year = baseDetail.year ?: lookup?.year?.take(4)?.toIntOrNull(),
            runtimeSecs = if (baseDetail.runtimeSecs > 0) baseDetail.runtimeSecs else MetaLookup.runtimeSeconds(lookup?.runtime),
            logoUrl = logoUrl
        )

        MetaLookup.vodDetailCache[cacheKey] = finalDetail

        if (!finalDetail.genre.isNullOrBlank()) {
            // Genre text is split on commas and trimmed, so "Drama, Crime" becomes the set of
            // Drama and Crime.
            MetaLookup.genresByContentKey[cacheKey] = finalDetail.genre!!.split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            MetaLookup.recordGenres("movie", finalDetail.name?.takeIf { it.isNotBlank() } ?: cleanTitle, finalDetail.genre!!)
        }

        // With no external or rich data, the record is cached but not marked enriched, so the next
        // call loads it again.
        if (aiMeta != null || lookup != null || hasRichXtream) {
            MetaLookup.enrichedVodKeys.add(cacheKey)
        }

        // Only records built with parallel lookup results are written to disk, in a file named by
        // source id and stream index; write errors are ignored.
        if (aiMeta != null || lookup != null) {
            try {
                File(repository.context.filesDir, "vod_info_v2_${sourceId}_${streamIndex}.json").bufferedWriter(Charsets.UTF_8, 32768).use { tv.mitalin.iptv.data.ContentRepository.gson.toJson(finalDetail, it) }
            } catch (e: Exception) {
                // Writing the disk cache is best-effort
            }
        }

        return finalDetail
    }
}
