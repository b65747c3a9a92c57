/*
 * Resolves a league badge image address from an explicit logo address, a league id or a league
 * name, checked in that order. The single method first returns any logoUrl that already starts
 * with an http or https scheme. It then matches the trimmed, lowercased id against a fixed table
 * of numeric ids and dotted slugs. Only when no id branch fires does it test the lowercased name
 * with equality and substring rules. No state is kept between calls, and a call where nothing is
 * recognised yields null.
 */
package tv.mitalin.iptv.data.sports

/**
 * Stateless holder with no fields; being internal, it is callable only from its own module.
 */
internal object SportsLeagueLogos {
    /**
     * All parameters have defaults, so callers pass any subset by name. For example, badgeFor(name
     * = "NBA") resolves through the final name branch, while badgeFor(id = "4387") resolves in the
     * id table. The result is a remote image address or null, and it is never a blank string.
     */
    fun badgeFor(id: String = "", name: String = "", logoUrl: String? = null): String? {
        // The scheme test is case-sensitive and the value is returned untrimmed. A value with
        // leading spaces, an upper-case scheme or a relative path is not used here, and the lookup
        // continues with the id and the name.
        if (!logoUrl.isNullOrBlank() && (logoUrl.startsWith("https://") || logoUrl.startsWith("http://"))) {
            return logoUrl
        }
        // Trimming and lowercasing make " NBA " match the "nba" branch, and dotted slugs such as
        // "eng.1" are compared the same way.
        val key = id.trim().lowercase()
        // Normalised once here, so every later name test is case-insensitive; only the tests after
        // the id table read it.
        val leagueName = name.trim().lowercase()
        // This when is a statement with no else branch. Every branch returns, so an unmatched key
        // falls through to the name tests. Several numeric ids and slugs share one image; for
        // example, "4328" and "eng.1" return the same address. Adding a league therefore means
        // adding each id form that should resolve.
        when (key) {
            // Football (ESPN CDN)
            "4328" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/23.png" // EPL
            "4329" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/24.png" // Championship
            "4330" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/45.png" // Scottish Prem
            "4331" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/10.png" // Bundesliga
            "4332" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/12.png" // Serie A
            "4334" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/9.png"  // Ligue 1
            "4335" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/15.png" // LaLiga
            "4337" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/11.png" // Eredivisie
            "4344" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/14.png" // Primeira Liga
            "4346" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/19.png" // MLS
            "4480" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/2.png"    // UCL
            "4481" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/2310.png" // UEL
            "4482" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/40.png"   // FA Cup
            "4490" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/13.png"   // Libertadores
            "4570" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/41.png"   // EFL Cup
            "4356" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/350.png"  // A-League
            "5071" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/20296.png" // Europa Conf
            "eng.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/23.png"
            "eng.2" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/24.png"
            "sco.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/45.png"
            "ger.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/10.png"
            "ita.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/12.png"
            "fra.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/9.png"
            "esp.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/15.png"
            "ned.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/11.png"
            "por.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/14.png"
            "usa.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/19.png"
            "aus.1" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/350.png"
            "eng.fa" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/40.png"
            "eng.league_cup" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/41.png"
            "conmebol.libertadores" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/13.png"
            "uefa.europa.conf" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/20296.png"
            // NHL
            "4380",
            "nhl",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/nhl.png"
            // NBA
            "4387",
            "nba",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/nba.png"
            "4424",
            "mlb",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/mlb.png"
            "4391",
            "nfl",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/nfl.png"
            "4370",
            "f1",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/f1.png"
            "4460",
            "ipl",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/gaiti11741709844.png"
            "4443",
            "ufc",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/ufc.png"
            "4464",
            "atp",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/q8365k1579733610.png"
            "uefa.champions" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/2.png"
            "uefa.europa" -> return "https://a.espncdn.com/i/leaguelogos/soccer/500/2310.png"
            "4517",
            "wta",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/x6k77e1579733661.png"
            "4516",
            "wnba",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/wnba.png"
            "4479",
            "4607",
            -> when {
                // The two ids share one branch and are split here: "4479" gets the same image as
                // "college-football", and "4607" gets the same image as "mens-college-basketball".
                key == "4479" -> return "https://a.espncdn.com/i/espn/misc_logos/500/ncaa_football.png"
                else -> return "https://a.espncdn.com/i/espn/misc_logos/500/ncaa.png"
            }
            "college-football" -> return "https://a.espncdn.com/i/espn/misc_logos/500/ncaa_football.png"
            "mens-college-basketball" -> return "https://a.espncdn.com/i/espn/misc_logos/500/ncaa.png"
            "4461" -> return "https://r2.thesportsdb.com/images/media/league/badge/s7v2761547244235.png"
            "4386" -> return "https://r2.thesportsdb.com/images/media/league/badge/w786p81534766996.png"
            "4414" -> return "https://r2.thesportsdb.com/images/media/league/badge/64771x1678271474.png"
            "4425",
            "pga",
            -> return "https://a.espncdn.com/i/teamlogos/leagues/500/pga.png"
            "4550",
            "rugby",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/64771x1678271474.png"
            "4456",
            "afl",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/w786p81534766996.png"
            "4416",
            "nrl",
            "3",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/gs11591551038641.png"
            "bbl" -> return "https://r2.thesportsdb.com/images/media/league/badge/s7v2761547244235.png"
            "icc.test",
            "icc.odi",
            "icc.t20",
            -> return "https://r2.thesportsdb.com/images/media/league/badge/q9j9n71551728445.png"
        }
        // Name tests start here and run top to bottom, and the first hit wins, so their order
        // decides overlaps. The exclusions keep "indian premier league" away from this image, so
        // it reaches the ipl branch in the final when. A name such as "scottish premier league" is
        // excluded here and, lacking "premiership", matches none of the later tests, so it yields
        // null.
        if (leagueName.contains("premier league") && !leagueName.contains("indian") && !leagueName.contains("scottish")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/23.png"
        }
        // Both words are required. "efl championship" returns here, while "icc test championship"
        // skips this test and reaches the cricket branch further down.
        if (leagueName.contains("championship") && leagueName.contains("efl")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/24.png"
        }
        // Tested before the league cup check, so a name containing both "fa cup" and "efl cup"
        // gets this image.
        if (leagueName.contains("fa cup")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/40.png"
        // Either phrase maps to the image that ids "4570" and "eng.league_cup" return.
        if (leagueName.contains("carabao") || leagueName.contains("efl cup")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/41.png"
        }
        // Both spellings are listed because the test is a plain substring match on the lowercased
        // name.
        if (leagueName.contains("laliga") || leagueName.contains("la liga")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/15.png"
        }
        // Any name containing the phrase, such as "uefa champions league", gets this image; it is
        // tested before the europa and conference phrases.
        if (leagueName.contains("champions league")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/2.png"
        if (leagueName.contains("europa league")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/2310.png"
        if (leagueName.contains("conference league")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/20296.png"
        if (leagueName.contains("serie a")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/12.png"
        if (leagueName.contains("bundesliga")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/10.png"
        if (leagueName.contains("ligue 1")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/9.png"
        // The short form must equal the whole name, so "mls" inside a longer name does not match
        // here; the long form is a substring test.
        if (leagueName == "mls" || leagueName.contains("major league soccer")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/19.png"
        }
        if (leagueName.contains("a-league")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/350.png"
        if (leagueName.contains("eredivisie")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/11.png"
        if (leagueName.contains("primeira liga") || leagueName.contains("liga portugal")) {
            return "https://a.espncdn.com/i/leaguelogos/soccer/500/14.png"
        }
        // "scottish premiership" never contains "premier league", so it passes the first test
        // untouched and lands here.
        if (leagueName.contains("scottish premiership")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/45.png"
        if (leagueName.contains("libertadores")) return "https://a.espncdn.com/i/leaguelogos/soccer/500/13.png"

        // This final when is an expression: the first true branch supplies the result, and else
        // gives the method's only null return. Short codes are compared with ==, and longer names
        // with contains.
        return when {
            leagueName == "nba" || leagueName.contains("national basketball") -> "https://a.espncdn.com/i/teamlogos/leagues/500/nba.png"
            leagueName == "wnba" -> "https://a.espncdn.com/i/teamlogos/leagues/500/wnba.png"
            // Tested before the NFL and ncaa football branches. "ncaa football" fails here for
            // lack of "basketball" and is caught two branches down.
            leagueName.contains("ncaa") && leagueName.contains("basketball") -> "https://a.espncdn.com/i/espn/misc_logos/500/ncaa.png"
            leagueName == "nfl" || leagueName.contains("national football league") -> "https://a.espncdn.com/i/teamlogos/leagues/500/nfl.png"
            leagueName.contains("ncaa") && leagueName.contains("football") -> "https://a.espncdn.com/i/espn/misc_logos/500/ncaa_football.png"
            leagueName == "mlb" || leagueName.contains("major league baseball") -> "https://a.espncdn.com/i/teamlogos/leagues/500/mlb.png"
            leagueName == "nhl" || leagueName.contains("national hockey league") -> "https://a.espncdn.com/i/teamlogos/leagues/500/nhl.png"
            leagueName == "f1" || leagueName.contains("formula 1") || leagueName.contains("formula one") -> "https://a.espncdn.com/i/teamlogos/leagues/500/f1.png"
            // A bare substring test, so "ufc" matches anywhere in the name, not only as a whole
            // word.
            leagueName.contains("ufc") -> "https://a.espncdn.com/i/teamlogos/leagues/500/ufc.png"
            // "indian premier league" arrives here because the football test at the top excluded
            // names containing "indian".
            leagueName == "ipl" || leagueName.contains("indian premier league") -> "https://r2.thesportsdb.com/images/media/league/badge/gaiti11741709844.png"
            leagueName == "bbl" || leagueName.contains("big bash") -> "https://r2.thesportsdb.com/images/media/league/badge/s7v2761547244235.png"
            // Any name containing "icc" or one of these format phrases gets the shared cricket
            // image. It is the same image that the "icc.test", "icc.odi" and "icc.t20" ids return.
            leagueName.contains("test championship") || leagueName.contains("twenty20") ||
                leagueName.contains("one day international") || leagueName.contains("icc") ->
                "https://r2.thesportsdb.com/images/media/league/badge/q9j9n71551728445.png"
            leagueName == "afl" || leagueName.contains("australian football league") ->
                "https://r2.thesportsdb.com/images/media/league/badge/w786p81534766996.png"
            leagueName == "nrl" || leagueName.contains("national rugby league") ->
                "https://r2.thesportsdb.com/images/media/league/badge/gs11591551038641.png"
            // "atp", "wta" and "pga" are bare substring tests that match anywhere in the
            // lowercased name. Because they come last, every earlier branch wins over them when
            // both would match.
            leagueName.contains("atp") -> "https://r2.thesportsdb.com/images/media/league/badge/q8365k1579733610.png"
            leagueName.contains("wta") -> "https://r2.thesportsdb.com/images/media/league/badge/x6k77e1579733661.png"
            leagueName.contains("pga") -> "https://a.espncdn.com/i/teamlogos/leagues/500/pga.png"
            else -> null
        }
    }
}
