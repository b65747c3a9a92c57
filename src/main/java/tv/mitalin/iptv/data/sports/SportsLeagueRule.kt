package tv.mitalin.iptv.data.sports

data class SportsLeagueRule(
    val id: String,
    /** League ids this rule covers. */
    val leagueIds: List<String>,
    /** Exact league names this rule covers. */
    val nameEquals: List<String>,
    /** Substrings to find in the league name. */
    val nameContains: List<String>,
    /** Sport keys allowed by nameEquals/nameContains; empty allows any sport. */
    val nameSports: List<String>,
    /** Sport keys that always match this rule. */
    val sports: List<String>,
    val broadcasters: List<SportsBroadcast>,
) {
    /**
     * A league id matches regardless of sport; names count only when nameSports is empty or lists
     * the sport; otherwise the sport must be in sports.
     */
    fun matches(lid: String, lname: String, sport: String): Boolean {
        if (lid in leagueIds) return true
        if (nameSports.isEmpty() || sport in nameSports) {
            if (lname in nameEquals) return true
            if (nameContains.any { lname.contains(it) }) return true
        }
        return sport in sports
    }
}
