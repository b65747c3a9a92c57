package tv.mitalin.iptv.data.sports

/**
 * A null sport means no filter, so every target is wanted.
 */
internal fun wantsSport(
    sport: String?,
    espnSportsProvider: EspnSportsProvider,
    target: String,
): Boolean {
    if (sport == null || espnSportsProvider.sportMatches(target, sport)) {
        return true
    }
    return false
}

internal suspend fun EspnSportsProvider.events(
    utcDay: String,
    sport: String?,
    leagueId: String?,
): List<SportsEvent> {
    // A null sport or league becomes an empty segment, so null and "" share one key.
    val key = "$utcDay:${sport ?: ""}:${leagueId ?: ""}"
    val hit = cache[key]
    // Taken before fetching, so a cached entry's age counts from the start of the request.
    val now = System.currentTimeMillis()
    // Entries stay fresh for 30 seconds; the pair holds the stamp and the events.
    if (hit != null && now - hit.first < 30000) {
        return hit.second
    }
    // Strips hyphens and keeps at most eight characters, so yyyy-MM-dd becomes yyyyMMdd for the
    // dates parameter.
    val compactDate = utcDay.replace("-", "").take(8)
    // Endpoint order is merge order, so among events with the same key, earlier sports win.
    val endpoints = mutableListOf<Triple<String, String, String>>()
    if (wantsSport(sport, this, "Soccer")) {
        endpoints.add(
            Triple(
                "Soccer",
                "Football",
                "$apiBase/soccer/all/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Basketball")) {
        endpoints.add(
            Triple(
                "Basketball",
                "NBA",
                "$apiBase/basketball/nba/scoreboard?dates=$compactDate",
            )
        )
        endpoints.add(
            Triple(
                "Basketball",
                "NCAA Basketball",
                "$apiBase/basketball/mens-college-basketball/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "American Football")) {
        endpoints.add(
            Triple(
                "American Football",
                "NFL",
                "$apiBase/football/nfl/scoreboard?dates=$compactDate",
            )
        )
        endpoints.add(
            Triple(
                "American Football",
                "NCAA Football",
                "$apiBase/football/college-football/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Ice Hockey")) {
        endpoints.add(
            Triple(
                "Ice Hockey",
                "NHL",
                "$apiBase/hockey/nhl/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Baseball")) {
        endpoints.add(
            Triple(
                "Baseball",
                "MLB",
                "$apiBase/baseball/mlb/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Australian Football")) {
        endpoints.add(
            Triple(
                "Australian Football",
                "AFL",
                "$apiBase/australian-football/afl/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Rugby League")) {
        endpoints.add(
            Triple(
                "Rugby League",
                "NRL",
                "$apiBase/rugby-league/3/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Rugby Union")) {
        endpoints.add(
            Triple(
                "Rugby Union",
                "International Rugby",
                "$apiBase/rugby/all/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Motorsport")) {
        endpoints.add(
            Triple(
                "Motorsport",
                "Formula 1",
                "$apiBase/racing/f1/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Fighting")) {
        endpoints.add(
            Triple(
                "Fighting",
                "UFC",
                "$apiBase/mma/ufc/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Tennis")) {
        endpoints.add(
            Triple(
                "Tennis",
                "ATP Tour",
                "$apiBase/tennis/atp/scoreboard?dates=$compactDate",
            )
        )
        endpoints.add(
            Triple(
                "Tennis",
                "WTA Tour",
                "$apiBase/tennis/wta/scoreboard?dates=$compactDate",
            )
        )
    }
    if (wantsSport(sport, this, "Golf")) {
        endpoints.add(
            Triple(
                "Golf",
                "PGA Tour",
                "$apiBase/golf/pga/scoreboard?dates=$compactDate",
            )
        )
    }
    // Cricket events come after all ESPN events in the merged list.
    val (espnLists, cricket) = fetchScoreboards(endpoints, utcDay, sport, leagueId)
    val merged = espnLists.flatten() + cricket
    val onLeague = ArrayList<SportsEvent>()
    for (event in merged) {
        // A league id matches either the event's leagueId or its league name, ignoring case; null
        // keeps everything.
        if (leagueId == null ||
            event.leagueId.equals(leagueId, true) ||
            event.league.equals(leagueId, true)
        ) {
            onLeague.add(event)
        }
    }
    // Drops later events whose key has been seen, keeping the first occurrence.
    val seen = HashSet<Any>()
    val merged2 = ArrayList<SportsEvent>()
    for (event in onLeague) {
        if (seen.add(event.key)) {
            merged2.add(event)
        }
    }
    // Empty results are not cached, so the next call fetches again instead of serving nothing for
    // 30 seconds.
    if (merged2.isNotEmpty()) {
        cache[key] = Pair(now, merged2)
    }
    return merged2
}
