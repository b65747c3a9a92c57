package tv.mitalin.iptv.data.sports

object SportsLogoUrls {
    private val DARK_SUPPORTED_ESPN_SPORTS = setOf("nhl", "nba", "nfl", "mlb", "soccer", "ncaa")

    /**
     * Rewrites an ESPN 500px team-logo URL (a.espncdn.com/i/teamlogos/<sport>/500/<file>) to its
     * .../500-dark/<file> variant when the sport is in DARK_SUPPORTED_ESPN_SPORTS. Other URLs are
     * returned trimmed; null or blank input gives null.
     */
    fun preferDarkVariant(url: String?): String? {
        if (url == null) return null
        val clean = url.toString().trim()
        if (clean.isEmpty()) return null
        // Only a whole-string match of the 500px pattern is rewritten; other sizes and hosts come
        // back trimmed but otherwise unchanged.
        val match = ESPN_TEAM_500_REGEX.matchEntire(clean) ?: return clean
        val sport = match.groupValues[2].lowercase()
        if (sport !in DARK_SUPPORTED_ESPN_SPORTS) return clean
        // For example, teamlogos/nba/500/x.png becomes teamlogos/nba/500-dark/x.png, and the sport
        // segment keeps its original casing.
        return buildString {
            append(match.groupValues[1])
            append(match.groupValues[2])
            append("/500-dark/")
            append(match.groupValues[4])
        }
    }

    private val ESPN_TEAM_500_REGEX =
        Regex("^(https?://a\\.espncdn\\.com/i/teamlogos/)([a-z0-9_-]+)(/500/)(.+)$", RegexOption.IGNORE_CASE)
}
