/*
 * Describes a team by plain strings, with the source defaulting to TheSportsDB and any further ids
 * held in a set.
 */
package tv.mitalin.iptv.data.sports

data class SportsTeam(
    val id: String,
    val name: String,
    val alternate: String = "",
    val badge: String? = null,
    val sport: String = "",
    val leagueId: String = "",
    val country: String = "",
    val source: String = "TheSportsDB",
    val alternateIds: Set<String> = emptySet()
) {
    /**
     * Recomputed on every read from name, sport and country only, so two teams with different ids
     * can share a key.
     */
    val canonicalKey: String
        get() = SportsText.canonicalTeamIdentity(name, sport, country)
}
