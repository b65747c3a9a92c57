/*
 * Wraps a fetch of the captured team's schedule from the owner's supplement as a suspend call.
 */
package tv.mitalin.iptv.data.sports

internal class TeamScheduleSupplement(private val owner: SportsDbPrimaryProvider, private val team: SportsTeam) :
        suspend () -> List<SportsEvent> {
    override suspend fun invoke() = owner.supplement.teamSchedule(team)
}
