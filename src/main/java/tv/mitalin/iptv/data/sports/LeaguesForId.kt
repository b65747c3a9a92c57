package tv.mitalin.iptv.data.sports

/**
 * Numeric league ids are served by the primary provider, all others by the supplement.
 */
internal suspend fun SportsDbPrimaryProvider.leaguesForId(id: String, sport: String): List<SportsLeague> =
    if (id.all { it.isDigit() }) primary.leagues(sport) else supplement.leagues(sport)
