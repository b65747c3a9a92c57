package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject

/** ESPN sports provider. */
class EspnSportsProvider : SportsProvider {
    private fun parseEspnEventCompetitorName(
        sport: String,
        team: JsonObject?,
        competitor: JsonObject?
    ): String {
        val roster = team?.getAsJsonObject("roster")
        val displayName = optStr(competitor, "displayName")
            ?: optStr(competitor, "shortDisplayName")
            ?: optStr(competitor, "name")
            ?: optStr(roster, "displayName")
            ?: optStr(roster, "shortDisplayName")
            ?: roster?.getAsJsonArray("athletes")
                ?.mapNotNull { athlete ->
                    optStr(athlete.takeIf { it.isJsonObject }?.asJsonObject, "displayName")
                }
                ?.takeIf { it.isNotEmpty() }
                ?.joinToString(" / ")

        if (displayName != null) return displayName

        return when (sport) {
            "Tennis" -> "Player to be confirmed"
            else -> "Participant to be confirmed"
        }
    }

    private fun parseEspnEventExtractScore(event: JsonObject?): String? {
        // The score may be a plain string or an object with a display or numeric value.
        return optStr(event, "score")
            ?: optObj(event, "score")?.let { score ->
                optStr(score, "displayValue")
                    ?: optStr(score, "value")?.removeSuffix(".0")
            }
    }

    private fun parseEspnEventInnings(event: JsonObject?): List<SportsCricketInnings> {
        val linescores = event?.getAsJsonArray("linescores") ?: return emptyList()
        return linescores.mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Only an explicit false skips the entry; a missing flag keeps it.
            if (obj["isBatting"]?.takeIf { it.isJsonPrimitive }?.asBoolean == false) return@mapNotNull null
            // Entries without runs are dropped; a missing period defaults to 1.
            SportsCricketInnings(
                period = optStr(obj, "period")?.toIntOrNull() ?: 1,
                runs = optStr(obj, "runs") ?: return@mapNotNull null,
                wickets = optStr(obj, "wickets").orEmpty(),
                overs = optStr(obj, "overs").orEmpty(),
                declared = obj["declared"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                    || optStr(obj, "description").orEmpty().contains("declared", ignoreCase = true)
            )
        }
    }

    private fun parseEspnEventPeriods(event: JsonObject?): List<String> {
        val linescores = event?.getAsJsonArray("linescores") ?: return emptyList()
        return linescores.mapNotNull { element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val value = optStr(obj, "displayValue") ?: optStr(obj, "value") ?: return@mapNotNull null
            val trimmedValue = value.removeSuffix(".0")
            // A tiebreak is appended in brackets, so "7.0" with tiebreak 5 becomes "7(5)".
            val tiebreak = optStr(obj, "tiebreak")?.let { "($it)" }.orEmpty()
            trimmedValue + tiebreak
        }
    }

    private fun parseEspnEventSetsWon(event: JsonObject?, opponent: JsonObject?): String? {
        val periods = event?.getAsJsonArray("linescores")?.toList().orEmpty()
        val opponentPeriods = opponent?.getAsJsonArray("linescores")?.toList().orEmpty()
        if (periods.isEmpty()) return null

        var setsWon = 0
        var hasCompletedSet = false
        periods.forEachIndexed { index, element ->
            val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEachIndexed
            // Opponent sets are matched by position; a missing one leaves only the winner flag to
            // decide.
            val opponentObj = opponentPeriods.getOrNull(index)?.takeIf { it.isJsonObject }?.asJsonObject
            val score = optStr(obj, "value")?.toDoubleOrNull()
            val opponentScore = optStr(opponentObj, "value")?.toDoubleOrNull()
            val isWinner = obj["winner"]?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
            // A set is finished when flagged as won, or at 6+ games with a two-game lead, or 7-6.
            val decidedSet = isWinner || run {
                if (score == null || opponentScore == null) return@run false
                val leading = maxOf(score, opponentScore)
                val margin = kotlin.math.abs(score - opponentScore)
                // For example 6-4 and 7-6 count as finished, while 6-5 and 5-3 do not.
                leading >= 6 && (margin >= 2 || leading == 7.0 && minOf(score, opponentScore) == 6.0)
            }

            if (!decidedSet) return@forEachIndexed
            hasCompletedSet = true
            // A set flagged as won counts even without scores; otherwise the higher game count
            // wins it.
            if (isWinner || score != null && opponentScore != null && score > opponentScore) {
                setsWon++
            }
        }

        // Null rather than "0" until at least one set is finished.
        return if (hasCompletedSet) setsWon.toString() else null
    }

}
