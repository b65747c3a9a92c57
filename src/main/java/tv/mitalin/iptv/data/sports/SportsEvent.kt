/*
 * Holds one sports fixture: teams, scores, status, venue and sport-specific detail such as cricket
 * innings, period scores and participants, plus helpers that derive display values from those
 * fields. The identity key and cricket break badge are worked out in SportsText, while match
 * progress is parsed from the live clock text, falling back to how many period scores are listed.
 */
package tv.mitalin.iptv.data.sports

data class SportsEvent(
    val id: String,
    val title: String,
    val sport: String,
    val league: String,
    val leagueId: String,
    val date: String,
    val startUnix: Long?,
    val home: String,
    val away: String,
    val homeId: String,
    val awayId: String,
    val homeScore: String?,
    val awayScore: String?,
    val status: SportsStatus,
    val statusText: String,
    val venue: String = "",
    val homeBadge: String? = null,
    val awayBadge: String? = null,
    val artwork: String? = null,
    val progress: String = "",
    val source: String = "TheSportsDB",
    val liveFeed: Boolean = false,
    val endDate: String? = null,
    val outcome: String? = null,
    val country: String = "",
    val videoUrl: String? = null,
    val homeColor: String? = null,
    val awayColor: String? = null,
    val homeRecord: String? = null,
    val awayRecord: String? = null,
    val displayClock: String? = null,
    val matchday: String? = null,
    val venueCity: String? = null,
    val venueCapacity: String? = null,
    val neutralVenue: Boolean = false,
    val venueId: String? = null,
    val season: String? = null,
    val homeForm: String = "",
    val awayForm: String = "",
    val broadcastHints: List<SportsBroadcast> = emptyList(),
    val alternateKeys: Set<String> = emptySet(),
    val format: SportsEventFormat = SportsEventFormat.TWO_TEAM,
    val subStatusDetail: String = "",
    val homeInnings: List<SportsCricketInnings> = emptyList(),
    val awayInnings: List<SportsCricketInnings> = emptyList(),
    val homePeriods: List<String> = emptyList(),
    val awayPeriods: List<String> = emptyList(),
    val participants: List<SportsParticipantResult> = emptyList(),
    val matchType: String = "",
    val liveSituation: String = "",
    val isRedZone: Boolean = false,
    val possessionSide: String = "",
    val keyMoments: List<SportsMatchTimelineEvent> = emptyList(),
    val isWhiparound: Boolean = false
) {
    // Prefixing the id with its source keeps ids from different providers apart; with the default
    // source the key reads "TheSportsDB:<id>".
    val key: String get() = "$source:$id"
    fun canonicalIdentityKey(): String = SportsText.canonicalEventIdentity(this)
    fun cricketIntervalBadge(): String? {
        // Either test is enough: a sport name starting with Cricket in any case, or a CRICKET
        // format.
        if (!sport.startsWith("Cricket", ignoreCase = true) && format != SportsEventFormat.CRICKET) return null
        // Finished, cancelled or postponed matches never get a break badge.
        if (status == SportsStatus.FINISHED || status == SportsStatus.CANCELLED || status == SportsStatus.POSTPONED) return null
        // The four text fields are joined into one string, and a null displayClock is written into
        // it as the text "null".
        return SportsText.cricketBreakLabel("$statusText $displayClock $progress $subStatusDetail")
    }

    /** Match completion percentage derived from the live clock or period count. */
    fun matchProgressPercent(): Int? {
        // Only live matches get a percentage; every other status returns null.
        if (status != SportsStatus.LIVE) return null
        val prog = "${displayClock ?: ""} $progress $statusText".trim()
        // Halftime wording anywhere in the combined text returns 50 before the sport is even
        // checked.
        if (Regex("(?i)\\b(ht|halftime|half[- ]time)\\b").containsMatchIn(prog)) return 50
        val s = sport.lowercase()
        if (s in listOf("soccer", "football", "rugby union", "rugby league", "australian football")) {
            val full = if (s == "soccer" || s == "football") 90 else 80
            // The minute comes from a number before an apostrophe, with stoppage "+n" skipped, or
            // else from a clock that is nothing but a number; for soccer, "67+2'" gives 67.
            val min = Regex("""(\d{1,3})\s*(?:\+\s*\d+)?\s*'""").find(prog)?.groupValues?.get(1)?.toIntOrNull()
                ?: Regex("""^\s*(\d{1,3})\s*${'$'}""").find((displayClock ?: "").trim())?.groupValues?.get(1)?.toIntOrNull()
            if (min != null && min > 0) {
                // Continuing that example, 67 * 100 / 90 gives 74; the floor of 5 lifts early
                // minutes.
                return (min * 100 / full).coerceIn(5, 100)
            }
        }
        // Counts the periods from whichever team's period list is longer.
        val periods = maxOf(homePeriods.size, awayPeriods.size)
        val totalPeriods = when (s) {
            "baseball" -> 9
            "ice hockey" -> 3
            "hockey" -> 3
            "basketball" -> 4
            "american football" -> 4
            "tennis" -> 3
            else -> 0
        }
        if (totalPeriods > 0 && periods > 0) {
            // Basketball with 3 periods gives 3 * 100 / 4 = 75, while 4 of 4 is capped at 98.
            return ((periods.coerceAtMost(totalPeriods) * 100) / totalPeriods).coerceIn(10, 98)
        }
        // Sports not listed, or live matches with no minute and no periods, return null.
        return null
    }

    /** Short celebratory label for a score in this event's sport. */
    fun scoreFlashLabel(): String = when (sport.lowercase()) {
        "soccer", "football", "ice hockey", "hockey" -> "GOAL!"
        "baseball" -> "RUN!"
        "basketball" -> "BASKET!"
        "american football" -> "SCORE!"
        "australian football" -> "GOAL!"
        "rugby union", "rugby league" -> "TRY!"
        "cricket" -> "SCORE!"
        else -> "POINT!"
    }
}
