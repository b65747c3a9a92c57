package app.sports.hub

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import tv.mitalin.iptv.data.sports.SportsStanding
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Loads a team's fixtures, results and details, then finds the standings table that lists the team.
 * [changed] is set when new data was cached.
 */
fun TeamDataLoader(
    activity: SportsHubActivity,
    team: SportsTeam,
    changed: Ref.BooleanRef,
    storedTeam: SportsTeam,
    standingsKey: String,
    teamKey: String
): suspend CoroutineScope.() -> Unit = loader@{
    // Fixtures, channels and details load concurrently, and each is skipped when its result is
    // already cached.
    val job = if (!activity.fixtureRows.containsKey(team.id))
        async { activity.loadFixtureRows(team, storedTeam) } else null
    // Channel rows
    val job2 = if (!activity.channelRows.containsKey(team.id))
        async { activity.loadChannelRows(team) } else null
    // Team details, skipped only when the league is already known
    val detailsJob = if (team.leagueId.isNotBlank() && activity.eventRowViews.containsKey(team.id))
        null else async { activity.loadTeamDetails(team) }
    // These steps only ever set the flag, never clear it.
    if (job?.await() == true) changed.element = true
    if (job2?.await() == true) changed.element = true
    val details = detailsJob?.await()
    // Cache team details
    if (details != null) {
        val badge = details.team.badge?.takeIf(String::isNotBlank)
        if (badge != null) {
            activity.cacheTeamBadge(
                details.team.id,
                details.team.name,
                details.team.sport.ifBlank { team.sport },
                badge
            )
        }
        if (details.leagueName.isNotBlank()) {
            activity.eventRowViews[team.id] = details.leagueName
            changed.element = true
        }
        // League ID fallback
        val rightLeagueId = storedTeam.leagueId.ifBlank { details.team.leagueId }
        // Prefer the stored team's badge, fall back to the details badge
        val rightLeagueBadge = storedTeam.badge?.takeIf(String::isNotBlank) ?: badge
        // Update the stored team if league/badge changed
        if (rightLeagueId != storedTeam.leagueId || rightLeagueBadge != storedTeam.badge) {
            val updated = storedTeam.copy(
                badge = rightLeagueBadge,
                leagueId = rightLeagueId
            )
            activity.teamCache[storedTeam.id] = updated
            activity.getPreferences().rememberTeam(updated)
            changed.element = true
        }
    }
    // Events of the team (fixtures + channels)
    val fixturesList = activity.fixtureRows[team.id].orEmpty()
    val channelsList = activity.channelRows[team.id].orEmpty()
    val outerForLoop = fixturesList + channelsList
    // Warm up team badge cache from the events
    outerForLoop.forEach {
        activity.cacheTeamBadge(it.homeId, it.home, it.sport, it.homeBadge)
        activity.cacheTeamBadge(it.awayId, it.away, it.sport, it.awayBadge)
    }
    // Build league candidates (deduplicated)
    val candidates = buildList {
        if (team.leagueId.isNotBlank()) add(team.leagueId)
        details?.team?.leagueId
            ?.takeIf(String::isNotBlank)
            ?.let { add(it) }
        outerForLoop
            .mapNotNull { entry -> entry.leagueId.takeIf(String::isNotBlank) }
            .forEach { add(it) }
        details?.leagueName
            ?.takeIf(String::isNotBlank)
            ?.let { add(it) }
        outerForLoop
            .mapNotNull { entry -> entry.league.takeIf(String::isNotBlank) }
            .forEach { add(it) }
        if (team.sport.isNotBlank()) add(team.sport)
    }.distinct()
    // Cache check
    if (activity.standingsByLeague.containsKey(standingsKey)) return@loader
    // Fetch standings for each candidate until one lists the team;
    // otherwise the first non-empty table is kept
    var leagueName = ""
    var standings: List<SportsStanding> = emptyList()
    // Whatever is chosen, even an empty list, is then stored under standingsKey, so the cache
    // check above skips later runs.
    for (leagueId in candidates) {
        val cached = activity.standingsByLeague[leagueId]
        // An empty cached table is fetched again. A failed fetch counts as empty and is skipped.
        val result = if (cached != null && cached.isNotEmpty()) cached
        else runCatching { activity.sportsProvider.standings(leagueId) }.getOrDefault(emptyList())
        if (result.isEmpty()) continue
        result.forEach { entry ->
            activity.cacheTeamBadge(
                null,
                entry.team,
                team.sport,
                entry.badge
            )
        }
        // Every non-empty table is cached under its candidate key, even when it does not list the
        // team.
        activity.standingsByLeague[leagueId] = result
        val listsTeam = result.any { SportsText.conservativeTeamKey(it.team, team.sport) == teamKey }
        if (listsTeam) {
            standings = result
            leagueName = leagueId
            break
        }
        // The first non-empty table is the fallback when no candidate lists the team.
        if (standings.isEmpty()) {
            standings = result
            leagueName = leagueId
        }
    }
    // Store standings result (empty list if not found)
    activity.standingsByLeague[standingsKey] = standings
    // Keep the league as the team's league name unless it is only a numeric id
    if (leagueName.isNotBlank()) {
        // A digits-only key such as "4328" is an id, not a readable name.
        val numericOnly = leagueName.all { it.isDigit() }
        if (!numericOnly) {
            // A league name already recorded, for example one from details, is not overwritten.
            if (!activity.eventRowViews.containsKey(team.id)) {
                activity.eventRowViews[team.id] = leagueName
            }
        }
    }
    // Reaching this point always marks the data as changed.
    changed.element = true
}
