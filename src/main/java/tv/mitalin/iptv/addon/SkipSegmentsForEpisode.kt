package tv.mitalin.iptv.addon

import tv.mitalin.iptv.addon.SkipSegmentsClient.SkipInterval

/** Per-(series, season, episode) aggregate. Queries the segments endpoint with the
 * season and episode, fills missing types from theintrodb, and falls back to AniSkip
 * when nothing was found. Only populates the cache when at least one interval survives. */
internal suspend fun SkipSegmentsClient.fetchEpisodeSegments(
    imdbId: String,
    season: Int,
    episode: Int,
    key: String,
): List<SkipInterval> {
    // Keyed by type: the first interval per type wins, so earlier sources take priority.
    val merged = LinkedHashMap<String, SkipInterval>()
    fun addAll(list: List<SkipInterval>) {
        for (s in list) {
            // Zero-length intervals are rejected too.
            if (s.endTime <= s.startTime) continue  // reject inverted
            if (!merged.containsKey(s.type)) merged[s.type] = s
        }
    }

    // Primary: the segments endpoint with the episode query.
    addAll(fetch("segments?imdb_id=$imdbId&season=$season&episode=$episode", false))

    // Fallback: theintrodb series endpoint — only if any of the three types is
    // still missing; filling only the missing types keeps what the primary found.
    if (!merged.containsKey("intro") || !merged.containsKey("recap") || !merged.containsKey("outro")) {
        addAll(fetchTheIntroDb(imdbId, season, episode, false))
    }

    // Last resort: AniSkip.
    if (merged.isEmpty()) {
        // AniSkip only runs when neither earlier source gave a usable interval.
        addAll(fetchAniSkip(imdbId, season, episode))
    }

    val list = merged.values.sortedBy { it.startTime }
    if (list.isNotEmpty()) {
        // Empty results stay uncached, so a later call queries again.
        cache.put(key, list)
    }
    return list
}
