/*
 * Turns a SportsEvent into short display strings: cricket scores with overs, a day-aware situation
 * line, compact team codes and plain home/away pairs. Cricket text comes from the structured
 * innings when any exist, and otherwise is parsed from the raw score strings.
 */
package tv.mitalin.iptv.data.sports

import java.util.Locale

object SportsScoreText {
    /**
     * Matches a bracketed part containing "ov" or "overs", including the spaces before it, and
     * captures its inside. It is used both to strip overs and to read them.
     */
    private val cardOvers = Regex("""\s*\(([^)]*?(?:ov|overs)[^)]*)\)""",
        RegexOption.IGNORE_CASE)
    private val publishedDay = Regex("""\bday\s*\d+\b""", RegexOption.IGNORE_CASE)

    fun cricketCardScore(event: SportsEvent, isHome: Boolean): String {
        val innings = if (isHome) event.homeInnings else event.awayInnings
        val raw = if (isHome) event.homeScore.orEmpty() else event.awayScore.orEmpty()
        val score = if (innings.isNotEmpty()) innings.joinToString(" & ") { it.total }
        else raw.replace(cardOvers, "").trim()
        // Overs appear only for an innings still in progress, meaning the last one, and only if it
        // is not all out (10 wickets) and not declared. From raw text, overs appear only when the
        // score has a wicket slash, so "245/6 (48.2 ov)" gives "(48.2 ov) 245/6".
        val overs = if (innings.isNotEmpty()) {
            innings.lastOrNull()
                ?.takeIf { it.wickets != "10" && !it.declared }
                ?.overs
                ?.ifBlank { null }
        } else if (score.contains('/')) {
            cardOvers.findAll(raw).lastOrNull()?.groupValues?.get(1)?.trim()
        } else null
        return if (overs == null) score else {
            // Adds "ov" only when it is missing, so both "48.2" and "48.2 ov" become "48.2 ov".
            val suffix = if (overs.contains("ov", ignoreCase = true)) overs else "$overs ov"
            "($suffix) $score"
        }
    }

    fun cricketCardSituation(
        event: SportsEvent,
        day: Int,
        totalDays: Int
    ): String {
        val raw = event.subStatusDetail?.takeIf { it.isNotBlank() } ?: event.outcome.orEmpty()
        val publishesDay = publishedDay.containsMatchIn(raw)
        // The day is added only for an unfinished multi-day match whose text has no day of its
        // own. Day 2 of 5 with "Stumps" gives "Day 2 · Stumps", and blank text gives just "Day 2".
        val showDay =
            !publishesDay &&
                totalDays > 1 &&
                day > 0 &&
                event.status !in setOf(
                    SportsStatus.FINISHED,
                    SportsStatus.CANCELLED,
                    SportsStatus.POSTPONED
                )
        return if (showDay) {
            listOf("Day $day", raw)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        } else raw
    }

    fun cricketCardTeam(name: String): String {
        var base = SportsText.normalise(name)
            .removeSuffix(" cricket team")
            .removeSuffix(" cricket")
        // The women suffix is checked before the "a" suffix, and each is removed before the
        // lookup, so "india women" becomes "IND-W".
        val suffix = when {
            base.endsWith(" women") -> "-W".also { base = base.removeSuffix(" women") }
            base.endsWith(" a") -> "-A".also { base = base.removeSuffix(" a") }
            else -> ""
        }
        val code = mapOf(
            "india" to "IND",
            "new zealand" to "NZ",
            "australia" to "AUS",
            "england" to "ENG",
            "south africa" to "SA",
            "pakistan" to "PAK",
            "sri lanka" to "SL",
            "west indies" to "WI",
            "bangladesh" to "BAN",
            "afghanistan" to "AFG",
            "ireland" to "IRE",
            "zimbabwe" to "ZIM",
            "scotland" to "SCO",
            "netherlands" to "NED",
            "mexico" to "MEX",
            "argentina" to "ARG"
        )[base] ?: base
            .let { value ->
                // Long names are shortened to the initials of their words
                if (value.length > 8) {
                    // For example, "papua new guinea" has 16 characters and becomes "PNG". At most
                    // five initials are kept.
                    value.split(' ')
                        .filter(String::isNotBlank)
                        .joinToString("") { it.take(1) }
                        .take(5)
                } else value
            }
            .uppercase(Locale.ROOT)
        return "$code$suffix"
    }

    fun hasScore(event: SportsEvent): Boolean =
        !event.homeScore.isNullOrBlank() ||
            !event.awayScore.isNullOrBlank() ||
            event.homeInnings.isNotEmpty() ||
            event.awayInnings.isNotEmpty()

    fun pair(event: SportsEvent): String {
        // Non-cricket events fit on one line, with "-" for a missing side. Cricket puts each side
        // on its own line.
        if (!event.sport.equals("Cricket", ignoreCase = true)) {
            val home = team(event, true).ifBlank { "-" }
            val away = team(event, false).ifBlank { "-" }
            return "$home : $away"
        }
        return listOf(team(event, true), team(event, false)).joinToString("\n") {
            it.ifBlank { "Not supplied" }
        }
    }

    /**
     * Shows at most three participants, each as rank, name and score, with blank parts dropped.
     */
    fun participantSummary(event: SportsEvent): String =
        event.participants.take(3).joinToString("  ·  ") { participant ->
            listOf(participant.rank, participant.name, participant.score)
                .filter(String::isNotBlank)
                .joinToString(" ")
        }

    fun team(event: SportsEvent, isHome: Boolean, withOvers: Boolean = true): String {
        val innings = if (isHome) event.homeInnings else event.awayInnings
        if (innings.isNotEmpty()) {
            // Each innings reads "total (overs ov)", and innings are joined by " & ". The overs
            // part is left out when it is blank or withOvers is false.
            return innings.joinToString(" & ") {
                "${it.total}" + if (withOvers && it.overs.isNotBlank()) {
                    " (${it.overs} ov)"
                } else {
                    ""
                }
            }
        }
        val raw = if (isHome) event.homeScore.orEmpty() else event.awayScore.orEmpty()
        // Without overs, a cricket raw score is cut at its first " (", which drops the bracketed
        // overs.
        return if (event.sport.equals("Cricket", ignoreCase = true) && !withOvers) {
            raw.substringBefore(" (").trim()
        } else raw
    }
}
