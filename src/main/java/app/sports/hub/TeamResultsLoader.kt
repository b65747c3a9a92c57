/*
 * Fetches a team's results and stores them in the activity's channel rows under the team id. A
 * failed fetch stores an empty list and still returns true.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class TeamResultsLoader constructor(
    private val activity: SportsHubActivity,
    private val team: SportsTeam,
) {

  internal suspend fun load(): Boolean {
    val results: List<SportsEvent>
    results = runCatching { activity.sportsProvider.teamResults(team) }.getOrDefault(emptyList())
    activity.channelRows.put(team.id, results)
    return true
  }
}
