/*
 * Fetches one team's schedule, stores it in the activity's fixture rows by team id, and refreshes
 * the My Teams views while that tab is shown.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class TeamFixtureRowsLoader(
    private val activity: SportsHubActivity,
    private val team: SportsTeam,
    private val team2: SportsTeam,
) {

  internal suspend fun load(): Boolean {
    val fixtures: List<SportsEvent>
    // Any failure from the provider is stored as an empty list, and load still returns true.
    fixtures = runCatching { activity.sportsProvider.teamSchedule(team) }.getOrDefault(emptyList())
    activity.fixtureRows.put(team.id, fixtures)
    if (activity.currentTab == "My Teams") {
      activity.refreshMyTeamCard(team.id)
      // The second team's card is redrawn only when fixtures arrived, that team is selected and no
      // team load is running. The cached copy of the team is preferred.
      if (fixtures.isNotEmpty() &&
          activity.selectedTeamKey == team2.id &&
          !activity.isTeamLoading()) {
        val displayTeam: SportsTeam = activity.teamCache.get(team2.id) ?: team2
        activity.renderMyTeamCard(displayTeam)
      }
    }
    return true
  }
}
