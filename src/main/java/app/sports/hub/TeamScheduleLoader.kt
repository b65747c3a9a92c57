/*
 * Loads a team's schedule. The team is looked up in the cache, then in remembered preferences, and
 * otherwise a "Team <key>" placeholder is made. Returns the key with the events. A cancellation is
 * rethrown so the coroutine still stops, and any other failure yields an empty list.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SportsHubActivity.loadTeamSchedule(teamKey: String): Pair<String, List<SportsEvent>> {
    val team = teamCache[teamKey]
        ?: preferences.rememberedTeam(teamKey)
        ?: SportsTeam(teamKey, "Team $teamKey")
    return teamKey to runCatching {
        sportsProvider.teamSchedule(team)
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        emptyList<SportsEvent>()
    }
}
