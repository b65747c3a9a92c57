/*
 * Wraps a fetch of the captured team's results from the owner's supplement as a suspend call.
 */
package tv.mitalin.iptv.data.sports

internal class TeamResultsSupplement(private val owner: SportsDbPrimaryProvider, private val team: SportsTeam) :
        suspend () -> List<SportsEvent> {
    override suspend fun invoke() = owner.supplement.teamResults(team)
}
