/*
 * Wraps a fetch of the captured league's standings from the owner's supplement as a suspend call.
 */
package tv.mitalin.iptv.data.sports

internal class StandingsSupplement(private val owner: SportsDbPrimaryProvider, private val leagueId: String) :
        suspend () -> List<SportsStanding> {
    override suspend fun invoke() = owner.supplement.standings(leagueId)
}
