/*
 * Fetches one team's schedule and serialises concurrent fetches that share a key behind a per-key
 * mutex. Cricket teams go to the cricket source over a window of 180 days either side of today's
 * UTC day. Other teams resolve an ESPN route, then read the season schedule, falling back from a
 * specific soccer league to "soccer/all". The fixture schedule is added, and the merged list is
 * cached for 15 minutes only when it is non-empty.
 */
package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.TimeZone

internal suspend fun EspnSportsProvider.teamScheduleEvents(team: SportsTeam): List<SportsEvent> {
    if (team.sport.equals("Cricket", ignoreCase = true)) {
        val center = SportsText.localDay(System.currentTimeMillis() / 1000, TimeZone.getTimeZone("UTC"))
        val key = "cricket:${team.canonicalKey}"
        // Holding the per-key lock means overlapping requests for the same team wait here instead
        // of fetching in parallel.
        return lockFor(key).withLock {
            cricket.events(
                SportsText.addDays(center, -180),
                SportsText.addDays(center, 180),
                team = team,
            )
        }
    }
    val route = teamRoute(team) ?: return emptyList()
    val key = "team-season:${route.first}:${route.second}"
    return lockFor(key).withLock { fetchTeamSchedule(team, route, key) }
}

/**
 * If two callers race, putIfAbsent hands back the mutex already stored, so both end up sharing one
 * lock.
 */
private fun EspnSportsProvider.lockFor(key: String): Mutex =
    teamScheduleLocks[key] ?: Mutex().let { teamScheduleLocks.putIfAbsent(key, it) ?: it }

private suspend fun EspnSportsProvider.fetchTeamSchedule(
    team: SportsTeam,
    route: Pair<String, String>,
    key: String,
): List<SportsEvent> {
    // A cached list younger than 15 minutes (900,000 ms) is returned without any network call.
    cache[key]?.takeIf { System.currentTimeMillis() - it.first < 15 * 60_000L }?.let { return it.second }
    val spec = knownLeagues.firstOrNull { "${it.espnSport}/${it.espnSlug}" == route.first }
    val center = SportsText.localDay(System.currentTimeMillis() / 1000, TimeZone.getTimeZone("UTC"))
    val primary = teamJson("${route.first}/teams/${route.second}/schedule")
        ?: if (route.first.startsWith("soccer/") && route.first != "soccer/all")
            teamJson("soccer/all/teams/${route.second}/schedule")
        else null
    val primaryParsed = parseScheduleRoot(primary, team, spec, center)
    // Fixtures are only fetched when the season schedule has no upcoming games.
    val fixtures = if (primary == null || primaryParsed.any { it.status == SportsStatus.SCHEDULED }) {
        emptyList()
    } else {
        // A failing fixture request is treated as no fixtures, so the season results are still
        // returned.
        val root = runCatching {
            teamJson("${route.first}/teams/${route.second}/schedule?fixture=true")
                ?: if (route.first.startsWith("soccer/") && route.first != "soccer/all")
                    teamJson("soccer/all/teams/${route.second}/schedule?fixture=true")
                else null
        }.getOrNull()
        parseScheduleRoot(root, team, spec, center)
    }
    // Primary events come first, so distinctBy keeps the season copy when a fixture has the same
    // key.
    val events = (primaryParsed + fixtures).distinctBy { it.key }
    // Empty results are not cached, so the next call tries the network again.
    if (events.isNotEmpty()) cache[key] = System.currentTimeMillis() to events
    return events
}

private fun EspnSportsProvider.parseScheduleRoot(
    root: JsonObject?,
    team: SportsTeam,
    spec: EspnSportsProvider.LeagueSpec?,
    center: String,
): List<SportsEvent> = (root?.let { EspnSportsProvider.optArr(it, "events") }?.toList() ?: emptyList()).mapNotNull { element ->
    if (!element.isJsonObject) return@mapNotNull null
    // An event that throws while parsing is dropped instead of failing the whole list.
    runCatching {
        parseEspnEvent(
            element.asJsonObject,
            team.sport,
            spec?.name ?: team.leagueId,
            spec?.id ?: team.leagueId,
            center,
        )
    }.getOrNull()
}
