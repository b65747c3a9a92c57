package tv.mitalin.iptv.addon

import android.content.Context
import tv.mitalin.iptv.addon.SkipSegmentsClient.SkipInterval
import tv.mitalin.iptv.server.ServerIdCodec

/** End-to-end resolve + fetch for one playing item. Fills a missing season/episode from
 * the ids or the title, resolves an IMDB id, then aggregates intro/recap/outro intervals
 * from the server, the IMDB-keyed lookups and theintrodb (TVDB/TMDB ids). Each type is
 * kept from the first source that supplies it. */
internal suspend fun resolveAndFetchSegments(
    isSeries: Boolean,
    season: Int,
    episode: Int,
    addonId: String,
    contentId: String,
    title: String?,
    context: Context,
): List<SkipInterval> {
    // First interval per type wins, so the step order sets priority: server, IMDB lookups, then
    // theintrodb.
    val merged = LinkedHashMap<String, SkipInterval>()
    fun addAll(list: List<SkipInterval>) {
        for (s in list) {
            // Zero-length intervals are rejected too.
            if (s.endTime <= s.startTime) continue  // reject inverted
            if (!merged.containsKey(s.type)) merged[s.type] = s
        }
    }

    // Series: if season or episode is missing, parse them from addonId, then contentId,
    // then the title. Movies skip this entirely.
    val parsed = if (isSeries && (season <= 0 || episode <= 0)) {
        parseSeriesSeasonEpisode(addonId) ?: parseSeriesSeasonEpisode(contentId)
            ?: SkipSegmentsClient.extractSeasonEpisodeFromTitle(title)
    } else null
    // Only a non-positive value is replaced. Example: season 2, episode 0 with parsed (1, 5) gives
    // s=2, e=5.
    val s = if (season <= 0 && parsed != null) parsed.first else season
    val e = if (episode <= 0 && parsed != null) parsed.second else episode

    // For every id kind, addonId is tried before contentId.
    val folded = listOfNotNull(addonId, contentId).firstOrNull { ServerIdCodec.isServerId(it) }

    var imdbId = SkipSegmentsClient.extractImdbId(addonId) ?: SkipSegmentsClient.extractImdbId(contentId)
    val tmdbId = SkipSegmentsClient.extractPrefixedNumericId(addonId, "tmdb")
        ?: SkipSegmentsClient.extractPrefixedNumericId(contentId, "tmdb")
    val tvdbId = SkipSegmentsClient.extractPrefixedNumericId(addonId, "tvdb")
        ?: SkipSegmentsClient.extractPrefixedNumericId(contentId, "tvdb")

    // Server id: take the server's segments, and its IMDB id when none was found yet.
    if (folded != null) {
        val (serverSegments, serverImdbId) = SkipSegmentsClient.fetchServerSegmentsAndImdb(
            context.applicationContext, folded, isSeries, s, e)
        addAll(serverSegments)
        // An IMDB id from addonId or contentId is kept over the server's.
        if (imdbId == null && serverImdbId != null) {
            imdbId = serverImdbId
        }
    }

    // IMDB-keyed lookups; resolve the id from the title when none is known.
    if (imdbId == null && !title.isNullOrBlank()) {
        imdbId = SkipSegmentsClient.resolveImdbIdByTitle(title, isSeries)
    }
    if (imdbId != null) {
        val list = when {
            isSeries && s > 0 && e > 0 -> SkipSegmentsClient.forEpisode(imdbId, s, e)
            // A series with no usable season and episode gets no IMDB-keyed segments.
            isSeries -> emptyList()
            else -> SkipSegmentsClient.forMovie(imdbId)
        }
        addAll(list)
    }

    // Secondary community API (theintrodb). Fill only the missing types.
    if ((!merged.containsKey("intro") || !merged.containsKey("recap") || !merged.containsKey("outro")) &&
        (tvdbId != null || tmdbId != null)
    ) {
        // Prefer the TVDB id when both are known.
        val idQuery = when {
            tvdbId != null -> "tvdb_id=$tvdbId"
            else -> "tmdb_id=$tmdbId"
        }
        val list = when {
            // Same rule for theintrodb: a series needs both season and episode.
            isSeries && s > 0 && e > 0 ->
                SkipSegmentsClient.fetchTheIntroDbQuery("$idQuery&season=$s&episode=$e", false)
            !isSeries -> SkipSegmentsClient.fetchTheIntroDbQuery(idQuery, true)
            else -> emptyList()
        }
        addAll(list)
    }

    // Merge order only sets priority; the result is ordered by start time.
    return merged.values.sortedBy { it.startTime }
}
