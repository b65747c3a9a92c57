/*
 * Fetches details for a team from the hub's sports provider and returns null instead of throwing
 * if the call fails.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal object TeamDetailsLoader {
    suspend fun load(hub: SportsHubActivity, team: SportsTeam) = runCatching {
        hub.sportsProvider.teamDetails(team)
    }.getOrNull()
}
