/*
 * Wraps a search of the provider's teams by the captured team's name as a suspend call.
 */
package tv.mitalin.iptv.data.sports

internal class ResolveTeamSearch(private val provider: SportsProvider, private val team: SportsTeam) :
        suspend () -> List<SportsTeam> {
    override suspend fun invoke() = provider.searchTeams(team.name)
}
