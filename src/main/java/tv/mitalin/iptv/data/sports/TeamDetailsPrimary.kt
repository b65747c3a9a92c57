/*
 * Wraps a fetch of the captured team's details from the owner's primary source as a suspend call.
 */
package tv.mitalin.iptv.data.sports

internal class TeamDetailsPrimary(private val owner: SportsDbPrimaryProvider, private val team: SportsTeam) :
        suspend () -> SportsTeamDetails {
    override suspend fun invoke() = owner.primary.teamDetails(team)
}
