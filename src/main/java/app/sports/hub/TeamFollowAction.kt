package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Actions on a team: kinds 3 and 5 report whether the team is followed, every
 * other kind opens the team.
 */
class TeamFollowAction(private val activity: SportsHubActivity, private val team: SportsTeam, private val kind: Int) : () -> Any {
    /**
     * The result is Any because kinds 3 and 5 return the follow state and other kinds return Unit.
     */
    override fun invoke(): Any = when (kind) {
        3, 5 -> activity.followRepository().follows(team.id)
        else -> {
            activity.openTeam(team)
            Unit
        }
    }
}
