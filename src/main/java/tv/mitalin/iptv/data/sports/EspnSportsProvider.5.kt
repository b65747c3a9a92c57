package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import java.util.Locale

class EspnSportsProvider : SportsProvider {

    /**
     * Parses an ESPN event summary into match details: timeline, team stats, lineups,
     * box-score and cricket scorecards, and venue information.
     */
    private fun parseEspnSummary(root: JsonObject, event: SportsEvent): SportsMatchDetails {
        val timeline = ArrayList<SportsMatchTimelineEvent>()
        // Key events, falling back to the competition details and then to scoring plays
        val keyEvents = optArr(root, "keyEvents")?.takeIf { it.size() > 0 }
            ?: optObj(root, "header")?.let { optArr(it, "competitions") }?.firstOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject
                ?.let { optArr(it, "details") }?.takeIf { it.size() > 0 }
            ?: optArr(root, "scoringPlays")?.takeIf { it.size() > 0 }
        if (keyEvents != null) {
            for (i in 0 until keyEvents.size()) {
                val item = keyEvents.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                // The time falls back through clock text, a raw clock string, period text, and
                // then "P" plus the period number. For example, period 2 gives "P2". If nothing is
                // found, it is empty.
                val time = optObj(item, "clock")?.let { optStr(it, "displayValue") }
                    ?: optStr(item, "clock")
                    ?: optObj(item, "period")?.let { optStr(it, "displayValue") }
                    ?: optObj(item, "period")?.let { optStr(it, "number") }?.let { "P$it" }
                    ?: ""
                val type = optObj(item, "type")?.let { optStr(it, "text") }
                    ?: optObj(item, "scoringType")?.let { optStr(it, "displayName") }
                    ?: optStr(item, "text")
                    ?: ""
                val teamId = optObj(item, "team")?.let { optStr(it, "id") } ?: ""
                // An event with no team id is placed on the home side.
                val homeSide = teamId.isEmpty() || teamId == event.homeId
                val participants = optArr(item, "participants")
                // The player falls back to the event text and finally to the type. This means an
                // item is dropped only when all of these are blank.
                val player = participants?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                    ?.let { optObj(it, "athlete") }?.let { optStr(it, "displayName") }
                    ?: optStr(item, "shortText")
                    ?: optStr(item, "text")
                    ?: type
                // A second participant with an athlete supplies playerOut. Otherwise it stays
                // empty.
                val playerOut = if (participants != null && participants.size() > 1 && participants.get(1).isJsonObject) {
                    optObj(participants.get(1).asJsonObject, "athlete")?.let { optStr(it, "displayName") } ?: ""
                } else ""
                if (time.isNotBlank() || player.isNotBlank()) {
                    timeline.add(SportsMatchTimelineEvent(time, type, player, playerOut, homeSide))
                }
            }
        }

        // Team statistics: home value vs away value, with the home share of the total
        val stats = ArrayList<SportsMatchStat>()
        val boxscore = optObj(root, "boxscore")
        val teams = boxscore?.let { optArr(it, "teams") }
        if (teams != null && teams.size() >= 2) {
            val first = teams.get(0).takeIf { it.isJsonObject }?.asJsonObject
            val second = teams.get(1).takeIf { it.isJsonObject }?.asJsonObject
            val firstTeam = first?.let { optObj(it, "team") }
            // The first box-score team is home if its id or display name matches the event's home
            // team. In every other case, the second block is taken as home.
            val firstIsHome = firstTeam?.let { optStr(it, "id") } == event.homeId ||
                firstTeam?.let { optStr(it, "displayName") }?.equals(event.home, ignoreCase = true) == true
            val homeStats = (if (firstIsHome) first else second)?.let { optArr(it, "statistics") }
            val awayStats = (if (firstIsHome) second else first)?.let { optArr(it, "statistics") }
            if (homeStats != null && awayStats != null) {
                val awayByLabel = LinkedHashMap<String, String>()
                for (i in 0 until awayStats.size()) {
                    val stat = awayStats.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val label = optStr(stat, "label") ?: optStr(stat, "name") ?: continue
                    awayByLabel[label] = optStr(stat, "displayValue") ?: ""
                }
                for (i in 0 until homeStats.size()) {
                    val stat = homeStats.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val label = optStr(stat, "label") ?: optStr(stat, "name") ?: continue
                    val homeValue = optStr(stat, "displayValue") ?: continue
                    // A stat is listed only when both sides carry the label, in the home list's
                    // order. If a label repeats on the away side, its last value wins.
                    val awayValue = awayByLabel[label] ?: continue
                    val homeNum = homeValue.replace("%", "").toFloatOrNull() ?: 0.0f
                    val total = homeNum + (awayValue.replace("%", "").toFloatOrNull() ?: 0.0f)
                    // The home share is the home value's fraction of the two-side total, with "%"
                    // stripped first so "60%" reads as 60. For example, 3 against 1 gives 0.75,
                    // and 10 against 0 gives 1.0, which is clamped to 0.95. If both values are
                    // unparsable or zero, the share is 0.5. A value like "5-10" fails to parse and
                    // counts as 0.
                    val homeShare = if (total > 0.0f) (homeNum / total).coerceIn(0.05f, 0.95f) else 0.5f
                    stats.add(SportsMatchStat(label, homeValue, awayValue, homeShare))
                }
            }
        }

        // Lineups from the rosters
        val lineup = ArrayList<SportsLineupPlayer>()
        val rosters = optArr(root, "rosters")
        if (rosters != null) {
            for (i in 0 until rosters.size()) {
                val roster = rosters.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val teamId = optObj(roster, "team")?.let { optStr(it, "id") }
                // An explicit homeAway wins. Otherwise a matching team id decides. When neither is
                // usable, the first roster is treated as home.
                val isHome = if (optStr(roster, "homeAway") != null) {
                    optStr(roster, "homeAway") == "home"
                } else if (teamId != null && !teamId.isBlank() && !event.homeId.isBlank()) {
                    teamId == event.homeId
                } else {
                    i == 0
                }
                val players = optArr(roster, "roster") ?: continue
                for (j in 0 until players.size()) {
                    val entry = players.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    // A roster entry without a "starter" flag is treated as a starter.
                    val starter = entry.get("starter")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: true
                    val athlete = optObj(entry, "athlete") ?: continue
                    val name = optStr(athlete, "displayName")
                        ?: optStr(athlete, "fullName")
                        ?: optStr(athlete, "shortName")
                        ?: continue
                    val jersey = optStr(entry, "jersey") ?: optStr(athlete, "jersey") ?: ""
                    val position = optObj(entry, "position")?.let { optStr(it, "displayName") }
                        ?: optObj(entry, "position")?.let { optStr(it, "name") }
                        ?: optObj(athlete, "position")?.let { optStr(it, "displayName") }
                        ?: optObj(athlete, "position")?.let { optStr(it, "name") }
                        ?: ""
                    val isCricket = event.sport.equals("Cricket", ignoreCase = true)
                    val group = when {
                        // Cricket groups depend only on the starter flag: PLAYING XI or SQUAD.
                        isCricket -> if (starter) "PLAYING XI" else "SQUAD"
                        // Non-starters in soccer or football become SUBSTITUTES before any
                        // position check is made.
                        !starter && (event.sport.equals("Soccer", ignoreCase = true) ||
                            event.sport.equals("Football", ignoreCase = true)) -> "SUBSTITUTES"
                        // The order of these checks decides ties. "Defensive Midfielder" lands in
                        // DEFENDERS and "Attacking Midfielder" in MIDFIELDERS, because the earlier
                        // match wins.
                        position.contains("Goal", ignoreCase = true) || position == "GK" || position == "G" -> "GOALKEEPERS"
                        position.contains("Def", ignoreCase = true) || position.contains("Back", ignoreCase = true) -> "DEFENDERS"
                        position.contains("Mid", ignoreCase = true) -> "MIDFIELDERS"
                        position.contains("Forw", ignoreCase = true) || position.contains("Strik", ignoreCase = true) ||
                            position.contains("Att", ignoreCase = true) || position.contains("Wing", ignoreCase = true) -> "FORWARDS"
                        starter -> "STARTERS"
                        else -> "SQUAD"
                    }
                    lineup.add(
                        SportsLineupPlayer(
                            name,
                            if (event.sport.equals("Cricket", ignoreCase = true) && !position.isBlank()) position else jersey,
                            group,
                            isHome,
                            starter,
                            optObj(athlete, "headshot")?.let { optStr(it, "href") }
                        )
                    )
                }
            }
        }

        // Box-score player tables (also used as lineup when no rosters are given)
        val scorecards = ArrayList<SportsScorecardTable>()
        val boxPlayers = boxscore?.let { optArr(it, "players") }
        if (boxPlayers != null) {
            for (i in 0 until boxPlayers.size()) {
                val teamBlock = boxPlayers.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val team = optObj(teamBlock, "team")
                val teamId = team?.let { optStr(it, "id") } ?: ""
                val teamName = team?.let { optStr(it, "displayName") }
                    ?: team?.let { optStr(it, "shortDisplayName") }
                    ?: if (i == 0) event.home else event.away
                // Without both ids, the first box-score block is treated as home.
                val isHome = if (!teamId.isBlank() && !event.homeId.isBlank()) teamId == event.homeId else i == 0
                val groups = optArr(teamBlock, "statistics") ?: continue
                val seenPlayers = HashSet<String>()
                for (j in 0 until groups.size()) {
                    val group = groups.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    var groupName = optStr(group, "text") ?: optStr(group, "type") ?: optStr(group, "name") ?: ""
                    val labels = optArr(group, "labels")?.mapNotNull { if (it.isJsonPrimitive) it.asString else null }
                        ?: emptyList()
                    val athletes = optArr(group, "athletes") ?: continue
                    val rows = ArrayList<SportsScorecardRow>()
                    // Preferred columns per sport, picked by the labels present
                    val preferred = when {
                        "PTS" in labels && "REB" in labels -> listOf("MIN", "PTS", "REB", "AST", "FG", "3PT")
                        "AB" in labels && "R" in labels -> listOf("AB", "R", "H", "RBI", "HR", "AVG")
                        "IP" in labels && "ER" in labels -> listOf("IP", "H", "R", "ER", "BB", "K")
                        "G" in labels && "A" in labels -> listOf("G", "A", "PTS", "+/-", "SOG", "TOI")
                        else -> emptyList()
                    }
                    val columns: List<Int> = if (preferred.isNotEmpty()) {
                        // These are indices into labels, in the preferred order. For example,
                        // labels [MIN, FG, 3PT, REB, AST, PTS] give [0, 5, 3, 4, 1, 2]. If none of
                        // the preferred labels is present, the first six labels are used.
                        preferred.mapNotNull { label -> labels.indexOf(label).takeIf { it >= 0 } }
                            .ifEmpty { labels.indices.take(6) }
                    } else {
                        labels.indices.take(6)
                    }
                    for (k in 0 until athletes.size()) {
                        val entry = athletes.get(k).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        val athlete = optObj(entry, "athlete") ?: continue
                        val name = optStr(athlete, "displayName") ?: optStr(athlete, "shortName") ?: continue
                        val jersey = optStr(athlete, "jersey") ?: optStr(entry, "jersey") ?: ""
                        val position = optObj(athlete, "position")?.let { optStr(it, "abbreviation") }
                            ?: optObj(athlete, "position")?.let { optStr(it, "displayName") }
                            ?: ""
                        // When "starter" is absent, the first 11 athletes of each group count as
                        // starters.
                        val starter = entry.get("starter")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: (k < 11)
                        // Box-score players only fill the lineup when there are no rosters.
                        // seenPlayers is reset for each team block, so a name that appears in
                        // several stat groups of the same team is added only once.
                        if ((rosters == null || rosters.size() == 0) && seenPlayers.add(name)) {
                            val detail = listOf(
                                jersey.takeIf { !it.isBlank() }?.let { "#$it" },
                                position.takeIf { !it.isBlank() }
                            ).filterNotNull().joinToString(" \u00b7 ")
                            lineup.add(
                                SportsLineupPlayer(
                                    name,
                                    detail,
                                    if (starter) "STARTERS" else "BENCH",
                                    isHome,
                                    starter,
                                    optObj(athlete, "headshot")?.let { optStr(it, "href") }
                                )
                            )
                        }
                        // Non-primitive stat values are shown as "-". The values line up with
                        // labels by index.
                        val values = optArr(entry, "stats")?.map { if (it.isJsonPrimitive) it.asString else "-" }
                            ?: emptyList()
                        if (columns.isNotEmpty() && values.isNotEmpty()) {
                            val subtitle = listOfNotNull(
                                position.takeIf { !it.isBlank() },
                                jersey.takeIf { !it.isBlank() }?.let { "#$it" }
                            ).joinToString(" \u00b7 ")
                            // A column index past the end of the values shows "-".
                            rows.add(SportsScorecardRow(name, subtitle, columns.map { values.getOrNull(it) ?: "-" }))
                        }
                    }
                    // The cap of six only limits box-score tables. Cricket cards added afterwards
                    // are not checked against it.
                    if (rows.isNotEmpty() && scorecards.size < 6) {
                        // Only the first letter is upper-cased, with the root locale so the result
                        // does not depend on the device language.
                        groupName = groupName.replaceFirstChar {
                            if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString()
                        }
                        // Blank parts are dropped, so a missing group name leaves just the team
                        // name.
                        val title = listOf(teamName, groupName).filter { !it.isBlank() }.joinToString(" \u00b7 ")
                        scorecards.add(
                            SportsScorecardTable(
                                title = title,
                                columns = columns.map { labels[it] },
                                rows = rows
                            )
                        )
                    }
                }
            }
        }

        // Cricket batting and bowling cards
        val matchcards = optArr(root, "matchcards")
        if (matchcards != null) {
            for (i in 0 until matchcards.size()) {
                val card = matchcards.get(i).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val headline = optStr(card, "headline") ?: ""
                val teamName = optStr(card, "teamName") ?: ""
                val innings = optStr(card, "inningsNumber") ?: ""
                val total = optStr(card, "total") ?: optStr(card, "runs") ?: ""
                val extras = optStr(card, "extras") ?: ""
                val details = optArr(card, "playerDetails")
                // Cards without player details, or with a headline other than Batting or Bowling,
                // are skipped.
                if (details == null || details.size() == 0) continue
                val batting = headline.equals("Batting", ignoreCase = true)
                val bowling = headline.equals("Bowling", ignoreCase = true)
                if (!batting && !bowling) continue
                val rows = ArrayList<SportsScorecardRow>()
                for (j in 0 until details.size()) {
                    val player = details.get(j).takeIf { it.isJsonObject }?.asJsonObject ?: continue
                    val name = optStr(player, "playerName") ?: continue
                    if (batting) {
                        val dismissal = optStr(player, "dismissal") ?: ""
                        val runs = optStr(player, "runs") ?: "-"
                        val balls = optStr(player, "ballsFaced") ?: "-"
                        val fours = optStr(player, "fours") ?: "-"
                        val sixes = optStr(player, "sixes") ?: "-"
                        val strikeRate = optStr(player, "strikeRate") ?: run {
                            val runsNum = runs.toDoubleOrNull()
                            val ballsNum = balls.toDoubleOrNull()
                            if (runsNum != null && ballsNum != null && ballsNum > 0.0) {
                                // The strike rate is runs per 100 balls. For example, 45 runs off
                                // 30 balls gives "150.0". Requiring balls above zero avoids
                                // dividing by zero.
                                String.format(Locale.ROOT, "%.1f", runsNum * 100.0 / ballsNum)
                            } else "-"
                        }
                        // Batters with no runs, no balls and no dismissal text are left out.
                        if (runs != "-" || balls != "-" || !dismissal.isBlank()) {
                            rows.add(SportsScorecardRow(name, dismissal, listOf(runs, balls, fours, sixes, strikeRate)))
                        }
                    } else {
                        val overs = optStr(player, "overs") ?: "-"
                        val maidens = optStr(player, "maidens") ?: "-"
                        val conceded = optStr(player, "conceded") ?: "-"
                        val wickets = optStr(player, "wickets") ?: "-"
                        val economy = optStr(player, "economyRate") ?: "-"
                        // The no-ball and wide note is hidden when it is blank, "0", or "0w, 0nb".
                        val wides = optStr(player, "nbw")
                            ?.takeIf { !it.isBlank() && it != "0" && it != "0w, 0nb" }
                            ?: ""
                        // Bowlers with neither overs nor wickets are left out.
                        if (overs != "-" || wickets != "-") {
                            rows.add(SportsScorecardRow(name, wides, listOf(overs, maidens, conceded, wickets, economy)))
                        }
                    }
                }
                if (rows.isNotEmpty()) {
                    // For example, this gives "India · Innings 1 · Batting". A blank innings
                    // number leaves out the innings part.
                    val title = listOf(teamName, if (!innings.isBlank()) "Innings $innings" else "", headline)
                        .filter { !it.isBlank() }
                        .joinToString(" \u00b7 ")
                    val subtitle = if (batting) {
                        listOfNotNull(
                            total.takeIf { !it.isBlank() }?.let { "Total: $it" },
                            extras.takeIf { !it.isBlank() && it != "0" }?.let { "Extras: $it" }
                        ).joinToString("  \u00b7  ")
                    } else ""
                    scorecards.add(
                        SportsScorecardTable(
                            title,
                            subtitle,
                            if (batting) listOf("R", "B", "4s", "6s", "SR") else listOf("O", "M", "R", "W", "ECON"),
                            rows
                        )
                    )
                }
            }
        }

        // Venue from the game info, falling back to the event's own venue data
        val venueObj = optObj(root, "gameInfo")?.let { optObj(it, "venue") }
        // Each venue field falls back separately to the event's own data when gameInfo lacks it.
        val venue = if (venueObj != null) {
            val name = optStr(venueObj, "fullName") ?: event.venue
            val city = optObj(venueObj, "address")?.let { optStr(it, "city") } ?: event.venueCity ?: ""
            val country = optObj(venueObj, "address")?.let { optStr(it, "country") } ?: event.country
            val capacity = optStr(venueObj, "capacity") ?: event.venueCapacity ?: ""
            val image = optArr(venueObj, "images")?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            SportsVenueInfo(name, city, country, capacity, imageUrl = optStr(image, "href"))
        } else if (!event.venue.isBlank()) {
            // With no gameInfo venue, the event's venue is used only when its name is not blank,
            // and no image is set.
            SportsVenueInfo(event.venue, event.venueCity ?: "", event.country, event.venueCapacity ?: "")
        } else null

        return SportsMatchDetails(timeline, stats, lineup, venue = venue, scorecards = scorecards)
    }
}
