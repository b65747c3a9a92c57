/*
 * Decides whether two cricket events are the same fixture by a chain of rejections: equal team
 * pairs, compatible formats, the same competition scope, and either close starts or overlapping
 * play days.
 */
package tv.mitalin.iptv.data.sports

import java.util.TimeZone
import kotlin.math.abs

fun SportsEvent.sameCricketFixture(other: SportsEvent): Boolean {
    if (!sport.equals("Cricket", true) || !other.sport.equals("Cricket", true)) return false
    // Sorting ignores home/away order, so "A v B" matches "B v A".
    fun teams(value: SportsEvent) = listOf(value.home, value.away).map { name -> SportsText.conservativeTeamKey(name, value.sport) }.sorted()
    val firstTeams = teams(this)
    val secondTeams = teams(other)
    if (
        firstTeams.any { name -> name.isBlank() } ||
        firstTeams != secondTeams
    ) return false
    // Format words may sit in matchType or in title, so both are searched together.
    val firstFormat = SportsText.normalise("$matchType $title")
    val secondFormat = SportsText.normalise("${other.matchType} ${other.title}")
    // A limited-overs match and a long-format match are never the same fixture.
    if (
        (CRICKET_SHORT_FORMAT_REGEX.containsMatchIn(firstFormat) && CRICKET_LONG_FORMAT_REGEX.containsMatchIn(secondFormat)) ||
        (CRICKET_LONG_FORMAT_REGEX.containsMatchIn(firstFormat) && CRICKET_SHORT_FORMAT_REGEX.containsMatchIn(secondFormat))
    ) return false
    val competition = listOf(league, title, home, away)
    val secondCompetition = listOf(other.league, other.title, other.home, other.away)
    // Scope is compared over league, title and both team names joined into one string.
    if (
        SportsText.competitionScope(competition.joinToString(" ")) !=
        SportsText.competitionScope(secondCompetition.joinToString(" "))
    ) return false
    // Starts within two hours match directly; otherwise the play days must overlap.
    if (
        (startUnix == null || other.startUnix == null ||
            abs(startUnix!! - other.startUnix!!) > 2 * 60 * 60) &&
        (date != other.date || startUnix != null && other.startUnix != null)
    ) {
        val firstDays = SportsText.playDays(this, UTC_ZONE)
        val secondDays = SportsText.playDays(other, UTC_ZONE)
        // The start and date checks have already failed here, so two events of at most one day
        // each are rejected, and any shared day counts as a match.
        if (firstDays.size <= 1 && secondDays.size <= 1 || firstDays.isEmpty()) return false
        return firstDays.any { day -> day in secondDays }
    }
    return true
}

/**
 * Word boundaries keep, for example, "test" from matching inside "testing".
 */
private val CRICKET_SHORT_FORMAT_REGEX = Regex(
    "\\b(odi|t20i?|twenty20|one day|list a|t10|hundred)\\b"
)

private val CRICKET_LONG_FORMAT_REGEX = Regex(
    "\\b(test|first class|firstclass|fc)\\b"
)

private val UTC_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
