/*
 * Follows or unfollows the team on one side of an event, then refreshes the list.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class TeamToggleAction(
    private val activity: SportsHubActivity,
    private val team: SportsTeam,
    private val event: SportsEvent,
    private val side: Int // 0: Away, 1: Home
) : () -> Unit {
    override fun invoke() {
        // The team is remembered before its id is toggled; any side other than 0 counts as home.
        when (side) {
            0 -> { activity.preferences.rememberTeam(team); activity.preferences.toggleTeam(event.awayId); activity.refreshList() }
            else -> { activity.preferences.rememberTeam(team); activity.preferences.toggleTeam(event.homeId); activity.refreshList() }
        }
    }
}
