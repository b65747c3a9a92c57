package tv.mitalin.iptv.data.sports

/**
 * Carrier data for sports rows: the league rules with their broadcasters, and the
 * network patterns used to classify channels. [rejected] lists payload entries that
 * failed validation, keyed by their path in the payload.
 */
class SportsCarrierData(
    val version: Long,
    val leagues: List<SportsLeagueRule>,
    val sportsNetwork: Regex,
    val canadianFootballNetworks: Regex,
    val specificNetworks: Map<String, Regex>,
    val unrelatedSportKeywords: Map<String, Regex>,
    val whiparound: Map<String, Regex>,
    val rejected: Map<String, String> = emptyMap(),
) {
    /** Broadcasters of the first league rule that matches the row, or none. */
    fun leagueBroadcasters(
        lid: String,
        lname: String,
        sport: String,
    ): List<SportsBroadcast> =
        leagues.firstOrNull { it.matches(lid, lname, sport) }?.broadcasters ?: emptyList()

    /**
     * BUNDLED is also the default fallback in SportsCarrierParser.parse, so any field a payload
     * omits or gets wrong resolves to these values. Its rejected map is always empty.
     */
    companion object {
        /** The defaults shipped with the app. */
        val BUNDLED: SportsCarrierData by lazy {
            // These patterns have no IGNORE_CASE option and are written in lower case, so they
            // match lower-case text only. The \b boundaries require whole tokens: "espn2" and
            // "sports" match, but "sportsnet" does not.
            SportsCarrierData(
                version = 1L,
                leagues = SportsCarrierDefaults.leagues,
                sportsNetwork = Regex("\\b(sports?|deportes?|esportes?|espn\\d*|tsn\\d*|rds\\d*|bein|willow|dazn|eurosport\\d*|supersport|optus|arena|tnt|nfl|nba|nhl|mlb|cricket|tennis|golf|racing|premier|laliga|la\\s*liga|liga\\s*mx|serie\\s*a|bundesliga|ligue\\s*1|champions|libertadores|sudamericana|uefa|fubo|fanatiz|peacock|paramount|bally|fanduel|nesn|masn|marqueesports|marquee|altitude|monumental|cbssn|fs1|fs2|btn|big\\s*ten|sec\\s*network|acc\\s*network|goltv|gol\\s*tv|gol\\s*peru|tudn|tyc\\s*sports|win\\s*sports\\d*|claro\\s*sports|fox\\s*deportes|espn\\s*deportes|directv\\s*sports|dsports\\d*|afizzionados|vix\\s*deportes|azteca\\s*deportes|univision\\s*deportes|movistar\\s*(?:deportes|la\\s*liga|laliga|liga\\s*de\\s*campeones|vamos)|la\\s*liga\\s*tv|liga\\s*campeones|sport\\s*tv\\d*|eleven\\s*sports\\d*|premiere\\s*fc|combate|viaplay|ufc|ppv|box\\s*office|fight|boxing|boxeo|kayo|fox\\s*footy|fox\\s*league|afl|nrl|rugby|motorsport|f1|formula)\\b"),
                canadianFootballNetworks = Regex("\\b(cfl|tsn\\d*|rds\\d*)\\b"),
                specificNetworks = SportsCarrierDefaults.specificNetworks.mapValues { Regex(it.value) },
                unrelatedSportKeywords = SportsCarrierDefaults.unrelatedSportKeywords.mapValues { Regex(it.value) },
                whiparound = SportsCarrierDefaults.whiparound.mapValues { Regex(it.value) },
            )
        }
    }
}
