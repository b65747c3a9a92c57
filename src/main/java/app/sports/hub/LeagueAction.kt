/*
 * Runs one league action chosen by mode. Mode 3 returns whether the league's id is among the
 * followed league ids, and every other mode returns Unit.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class LeagueAction(
    val activity: SportsHubActivity,
    val league: SportsLeague,
    val mode: Int,
) : () -> Any {
    override fun invoke(): Any =
        when (mode) {
            0 -> {
                // selectedLeague is assigned before the next two calls, neither of which takes a
                // league argument.
                activity.selectedLeague = league
                activity.onLeagueChanged()
                activity.loadSelectedLeague()
                Unit
            }

            1 -> {
                activity.showLeague(league)
                Unit
            }

            2 -> {
                activity.showLeague(league)
                Unit
            }

            3 -> {
                activity.preferences.followedLeagueIds().contains(league.id)
            }

            else -> {
                activity.showLeague(league)
                Unit
            }
        }
}
