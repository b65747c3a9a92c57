/*
 * Wraps a fetch of the captured league's standings from the owner's primary source as a suspend
 * call.
 */
package tv.mitalin.iptv.data.sports

internal class StandingsPrimary(private val owner: SportsDbPrimaryProvider, private val leagueId: String) :
        suspend () -> List<SportsStanding> {
    override suspend fun invoke() = owner.primary.standings(leagueId)
}
