package tv.mitalin.iptv.data.sports

/**
 * Wraps a single scoreboard URL fetch; category and default league pass through unchanged.
 */
internal suspend fun EspnSportsProvider.fetchEspnJob(
    url: String,
    sportCategory: String,
    defaultLeague: String,
    utcDay: String,
): List<SportsEvent> {
    val raw = runCatching {
        fetchScoreboardUrl(url, sportCategory, defaultLeague, utcDay)
    }
    // A failed scoreboard yields no events instead of failing the whole batch.
    return raw.getOrDefault(emptyList())
}
