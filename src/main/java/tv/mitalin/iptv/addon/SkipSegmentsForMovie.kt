package tv.mitalin.iptv.addon

import tv.mitalin.iptv.addon.SkipSegmentsClient.SkipInterval

/** Per-imdbId aggregate. Queries the segments endpoint first; if it returns nothing,
 * falls back to theintrodb. Cache entry is only populated when at least one interval
 * survives. */
internal suspend fun SkipSegmentsClient.fetchMovieSegments(imdbId: String, key: String): List<SkipInterval> {
    var list = fetch("segments?imdb_id=$imdbId&is_movie=true", true)
    // No per-type merging: theintrodb is used only when the first list is empty.
    if (list.isEmpty()) {
        // Fallback: theintrodb.
        list = fetchTheIntroDb(imdbId, null, null, true)
    }
    // Don't cache empty results.
    if (list.isNotEmpty()) {
        cache.put(key, list)
    }
    return list
}
