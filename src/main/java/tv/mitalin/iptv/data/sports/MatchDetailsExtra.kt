/*
 * Wraps a lookup of the captured event's match details from the owner's supplement as a suspend
 * call.
 */
package tv.mitalin.iptv.data.sports

internal class MatchDetailsExtra(private val owner: SportsDbPrimaryProvider, private val event: SportsEvent) :
        suspend () -> Any? {
    override suspend fun invoke(): Any? = owner.supplement.matchDetails(event)
}
