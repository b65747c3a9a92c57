package tv.mitalin.iptv.data.sports

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class EspnSportsProvider(
    private val knownLeagues: List<LeagueSpec>,
) : SportsProvider {

    /**
     * Returns null only when the event has no id. Every other missing field becomes a blank, null
     * or default value.
     */
    private fun parseEspnEvent(
        event: JsonObject,
        sport: String,
        defaultLeagueName: String,
        leagueSlug: String,
        fallbackDate: String,
    ): SportsEvent? {
        val id = event.optStr("id") ?: return null
        val eventName = event.optStr("name")
            ?: event.optStr("shortName")
            ?: ""

        // competitions[0] for team data; fall back to event-level
        val competitions = event.getAsJsonArray("competitions")
        // An empty or non-object competitions[0] falls back to the event object itself.
        val competition = competitions
            ?.takeIf { it.size() > 0 }
            ?.get(0)?.takeIf { it.isJsonObject }?.asJsonObject
            ?: event

        // competitors — home/away
        val competitors = competition.getAsJsonArray("competitors")
        val homeComp: JsonObject?
        val awayComp: JsonObject?
        if (competitors != null) {
            var h: JsonObject? = null
            var a: JsonObject? = null
            for (i in 0 until competitors.size()) {
                val c = competitors[i].takeIf { it.isJsonObject }?.asJsonObject ?: continue
                // A competitor without homeAway is home at index 0 and away otherwise. A later
                // entry with the same side replaces an earlier one.
                val side = c.optStr("homeAway") ?: if (i == 0) "home" else "away"
                if (side == "home") h = c else a = c
            }
            // When no entry claimed a side, fall back to position: index 0 is home and index 1 is
            // away.
            homeComp = h ?: competitors.takeIf { it.size() > 0 }
                ?.get(0)?.takeIf { it.isJsonObject }?.asJsonObject
            awayComp = a ?: competitors.takeIf { it.size() > 1 }
                ?.get(1)?.takeIf { it.isJsonObject }?.asJsonObject
        } else {
            homeComp = null
            awayComp = null
        }

        val homeTeam = homeComp?.getAsJsonObject("team") ?: homeComp?.getAsJsonObject("athlete")
        val awayTeam = awayComp?.getAsJsonObject("team") ?: awayComp?.getAsJsonObject("athlete")

        // Tennis with no competitors gets blank names rather than the competitorName result for
        // null.
        val noCompetitors = sport == "Tennis" && homeComp == null && awayComp == null
        val homeName = if (noCompetitors) "" else competitorName(sport, homeComp, homeTeam)
        val awayName = if (noCompetitors) "" else competitorName(sport, awayComp, awayTeam)
        val homeId   = homeTeam?.optStr("id")    ?: homeComp?.optStr("id")    ?: ""
        val awayId   = awayTeam?.optStr("id")    ?: awayComp?.optStr("id")    ?: ""
        val homeLogo = extractCompetitorBadge(homeTeam)
        val awayLogo = extractCompetitorBadge(awayTeam)

        // A color is accepted only when it is exactly six characters long, then prefixed: "1d428a"
        // → "#1d428a".
        val homeColor = homeTeam?.optStr("color")?.takeIf { it.length == 6 }?.let { "#$it" }
        val awayColor = awayTeam?.optStr("color")?.takeIf { it.length == 6 }?.let { "#$it" }

        // Score via extractScore; Tennis falls back to setsWon counts.
        val homeScore = extractScore(homeComp)
            ?: if (sport == "Tennis") setsWon(homeComp, awayComp) else null
        // The arguments are swapped, so each side's fallback counts its own sets won against the
        // other side.
        val awayScore = extractScore(awayComp)
            ?: if (sport == "Tennis") setsWon(awayComp, homeComp) else null

        // Season record (e.g. "32-11", "12-4-6")
        val homeRecord = homeComp?.getAsJsonArray("records")?.firstOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
        val awayRecord = awayComp?.getAsJsonArray("records")?.firstOrNull()
            ?.takeIf { it.isJsonObject }?.asJsonObject
        val homeRecordSummary = homeRecord?.optStr("summary")
        val awayRecordSummary = awayRecord?.optStr("summary")

        // Recent form
        val homeForm = homeComp?.optStr("form") ?: ""
        val awayForm = awayComp?.optStr("form") ?: ""

        // status — multi-bout fights keep it at event level, single-bout at competition level
        val isFightMulti = sport.equals("Fighting", ignoreCase = true) && (competitions?.size() ?: 0) > 2
        val status = (if (isFightMulti) event.getAsJsonObject("status") ?: competition.getAsJsonObject("status")
            else competition.getAsJsonObject("status") ?: event.getAsJsonObject("status"))
        val statusType = status?.getAsJsonObject("type")
        // A missing state counts as "pre", which becomes SCHEDULED unless the name says otherwise.
        val statusState = statusType?.optStr("state") ?: "pre"
        var statusDetail = statusType?.optStr("shortDetail")
            ?: statusType?.optStr("detail")
            ?: statusType?.optStr("description")
            ?: ""

        // Cricket: append the break label to the status line (when it isn't already there)
        if (sport.equals("Cricket", ignoreCase = true)) {
            val breakText = listOfNotNull(
                statusType?.optStr("description"),
                statusType?.optStr("detail"),
                statusDetail,
                status?.optStr("summary"),
            ).joinToString(" ")
            // The label is searched in all status texts joined together. It is added only if
            // statusDetail lacks one, giving "label · detail", or the label alone when the detail
            // is blank.
            SportsText.cricketBreakLabel(breakText)?.let { label ->
                if (SportsText.cricketBreakLabel(statusDetail) == null) {
                    statusDetail = listOf(label, statusDetail)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                }
            }
        }

        // a zero clock counts as no clock; the status line is shown instead
        val rawClock = status?.optStr("displayClock")
        // A missing clock also falls back to statusDetail, so the clock is blank only when both
        // are blank.
        val statusClock = rawClock?.takeUnless { it in setOf("0.0", "0:00", "0'", "0") } ?: statusDetail

        // cancelled / postponed overrides "state"
        val statusNameRaw = ("${statusType?.optStr("name") ?: ""} ${statusType?.optStr("description") ?: ""}").lowercase()
        // Order matters: cancel, abandon and postpone words beat the state, so a "post" event
        // named cancelled is CANCELLED. Delay and suspend only apply when the state is neither
        // "in" nor "post".
        val statusEnum = when {
            "cancel" in statusNameRaw || "abandon" in statusNameRaw -> SportsStatus.CANCELLED
            "postpon" in statusNameRaw -> SportsStatus.POSTPONED
            statusState.equals("in", ignoreCase = true) -> SportsStatus.LIVE
            statusState.equals("post", ignoreCase = true) -> SportsStatus.FINISHED
            "delay" in statusNameRaw || "suspend" in statusNameRaw -> SportsStatus.UNKNOWN
            else -> SportsStatus.SCHEDULED
        }

        // date (ISO 8601 → epoch seconds UTC)
        val dateStr = event.optStr("date") ?: competition.optStr("date") ?: ""
        // The day comes from the UTC instant, so a late-evening start west of UTC lands on the
        // next UTC day.
        val timestamp = parseIsoToUnixSeconds(dateStr)
        val date = if (timestamp != null) {
            // SimpleDateFormat is not thread-safe, so a new one is built on every call.
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(timestamp * 1000))
        } else {
            // If parsing fails, the first ten characters of fallbackDate are used as they are.
            fallbackDate.take(10)
        }

        // multi-day end date
        val endDateStr = competition.optStr("endDate") ?: event.optStr("endDate")
        // Limited-overs matches never get an end date.
        val classObjType = competition.getAsJsonObject("class")
            ?.optStr("eventType") ?: competition.getAsJsonObject("class")?.optStr("generalClassCard") ?: ""
        // The class type is upper-cased before comparing, so "t20" also counts as limited overs.
        val isLimitedOvers = sport.equals("Cricket", ignoreCase = true) &&
            (classObjType.uppercase() in listOf("ODI", "T20", "T20I", "LIST A", "T10", "100"))
        val endDate: String?
        if (sport.equals("Cricket", ignoreCase = true)) {
            val desc = event.optStr("description") ?: ""
            // Cricket: prefer the last day parsed from the description.
            val fromDesc = SportsCricketDates.publishedEnd(desc, date)
            // Limited-overs cricket never gets an end date, even if the feed sends one. Otherwise
            // the date read from the description wins over endDate, and endDate counts only if its
            // first ten characters look like yyyy-MM-dd.
            endDate = if (isLimitedOvers) null else (fromDesc
                ?: endDateStr?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) })
        } else {
            endDate = endDateStr?.take(10)?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }
        }

        // league name + id
        val leagueObj = event.getAsJsonObject("league") ?: competition.getAsJsonObject("league")
        // season.slug carries the competition title (e.g. "australian-swimming-championships")
        val seasonObj = event.getAsJsonObject("season")
        val seasonSlugRaw = seasonObj?.optStr("slug") ?: ""
        // strip a leading year or year-range (e.g. "2026-27-australian-swimming-championships")
        val seasonSlug = seasonSlugRaw.replace(Regex("^\\d{4}(?:-\\d{2,4})?-"), "")
        val seasonSlugName = seasonSlug.replace('-', ' ')

        // resolve the known league: by id or ESPN slug, else by a league name found in the season slug
        val leagueSpec = knownLeagues.firstOrNull {
            // An exact id match, or an ESPN slug match for a matching sport, comes first.
            // Otherwise league names are tried longest first, so a long name that contains a
            // shorter one is preferred.
            it.id == leagueSlug || (sportMatches(it.sport, sport) && it.espnSlug.equals(leagueSlug, ignoreCase = true))
        } ?: knownLeagues.filter { it.sport.equals(sport, ignoreCase = true) }
            .sortedByDescending { it.name.length }
            .firstOrNull { seasonSlugName.contains(it.name, ignoreCase = true) }
        val leagueObjName = leagueObj?.optStr("name") ?: leagueObj?.optStr("shortName")
        // Name order: NRL override, then the feed's league name, then the known spec, then the
        // season slug in title case ("australian swimming championships" → "Australian Swimming
        // Championships"), then the default.
        val leagueName = when {
            // NRL: a missing or generic "Rugby League" name keeps the NRL identity.
            leagueSpec != null && leagueSpec.id == "nrl" && (leagueObjName == null || leagueObjName.equals("Rugby League", ignoreCase = true)) -> leagueSpec.name
            leagueObjName != null -> leagueObjName
            else -> leagueSpec?.name
                ?: seasonSlugName.takeIf { it.isNotBlank() }
                    ?.split(' ')?.joinToString(" ") { word -> word.replaceFirstChar { c -> c.uppercaseChar() } }
                ?: defaultLeagueName
        }

        // league id: cricket series id from the event links, else the league slug/id,
        // else the known spec id, else the `~l:` part of the uid, else the configured slug
        val leagueId = run {
            val fromLinks = if (sport.equals("Cricket", ignoreCase = true)) {
                event.getAsJsonArray("links")
                    ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                    ?.firstNotNullOfOrNull { link ->
                        val href = link.optStr("href") ?: ""
                        // The link must name this event's id, escaped literally, followed by "/"
                        // or the end. "/cricket/series/1234/game/5678" gives "1234" only when id
                        // is "5678".
                        Regex("/cricket/series/(\\d+)/game/${Regex.escape(id)}(?:/|\$)").find(href)?.groupValues?.get(1)
                    }
            } else null
            var leagueKey = leagueObj?.optStr("slug") ?: leagueObj?.optStr("id")
            // NRL: a missing or generic "3" league id takes the NRL spec id
            if (leagueSpec != null && leagueSpec.id == "nrl" && (leagueKey == null || leagueKey == "3")) {
                leagueKey = leagueSpec.id
            }
            fromLinks
                ?: leagueKey
                ?: leagueSpec?.id
                // cricket uid "~c:XXXX~l:YYYY" — extract just the l: part
                ?: Regex("~l:([0-9]+)").find(event.optStr("uid") ?: "")?.groupValues?.get(1)
                ?: leagueSlug
        }

        // venue
        val venue = competition.getAsJsonObject("venue")
        val ground = venue?.optStr("fullName") ?: venue?.optStr("shortName") ?: ""
        val venueCity = venue?.getAsJsonObject("address")?.optStr("city")
        val venueCapacity = venue?.optStr("capacity")

        // neutral site
        val neutralSite = competition.get("neutralSite")?.takeIf { it.isJsonPrimitive }?.asBoolean == true

        // week label
        val weekLabel = event.getAsJsonObject("week")?.optStr("text") ?: competition.getAsJsonObject("week")?.optStr("text")

        // broadcasts
        // broadcasts[].names holds plain strings (e.g. ["ACCY"])
        val broadcasts = mutableListOf<SportsBroadcast>()
        // Each plain-string name becomes a US broadcast; blank names are skipped after trimming.
        competition.getAsJsonArray("broadcasts")?.forEach { elem ->
            val b = elem.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            val namesArr = b.getAsJsonArray("names")
            if (namesArr != null) {
                namesArr.forEach { nameElem ->
                    if (nameElem.isJsonPrimitive) nameElem.asString?.trim()?.let { name ->
                        if (name.isNotEmpty()) broadcasts.add(SportsBroadcast(name, "US"))
                    }
                }
            } else {
                // Fallback: a single name field
                b.optStr("name")?.let { broadcasts.add(SportsBroadcast(it, "US")) }
            }
        }
        competition.getAsJsonArray("geoBroadcasts")?.forEach { elem ->
            val b = elem.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            // The media short name is preferred over the language. Market type sets the country
            // and defaults to "US".
            val channelName = b.getAsJsonObject("media")?.optStr("shortName")
                ?: b.optStr("lang")
            val country = b.getAsJsonObject("market")?.optStr("type") ?: "US"
            if (channelName != null && channelName.isNotBlank()) {
                broadcasts.add(SportsBroadcast(channelName, country))
            }
        }

        // event format
        val format = when {
            sport.contains("cricket", ignoreCase = true) -> SportsEventFormat.CRICKET
            sport.contains("racing", ignoreCase = true) || sport.contains("motor", ignoreCase = true) -> SportsEventFormat.MOTORSPORT
            sport.contains("mma", ignoreCase = true) || sport.contains("fight", ignoreCase = true) -> SportsEventFormat.COMBAT
            sport.contains("golf", ignoreCase = true) -> SportsEventFormat.GOLF_TOURNAMENT
            sport.contains("tennis", ignoreCase = true) -> SportsEventFormat.TENNIS
            else -> SportsEventFormat.TWO_TEAM
        }

        // possession — which side has the ball (2-team sports)
        val situation = competition.getAsJsonObject("situation")
        val isRedZone = situation?.get("isRedZone")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
        val possessedTeamId = situation?.optStr("possession") ?: ""
        // A blank possession id never matches, even if both team ids are blank.
        val possession = when {
            possessedTeamId.isNotBlank() && possessedTeamId == homeId -> "home"
            possessedTeamId.isNotBlank() && possessedTeamId == awayId -> "away"
            else -> ""
        }

        // American football in-play context (live only)
        val statusExtraParts = mutableListOf<String>()
        if (sport.equals("American Football", ignoreCase = true)) {
            if (statusEnum == SportsStatus.LIVE && situation != null) {
                val dd = situation.optStr("downDistanceText") ?: situation.optStr("shortDownDistanceText")
                val pt = situation.optStr("possessionText")
                val dd2 = when {
                    // Possession text is appended only when the down text lacks it, e.g. "3rd & 7"
                    // and "NE 35" → "3rd & 7 at NE 35".
                    !dd.isNullOrBlank() && !pt.isNullOrBlank() && !dd.contains(pt, ignoreCase = true) -> dd+(" at ")+pt
                    dd.isNullOrBlank() -> ""
                    else -> dd
                }
                if (dd2.isNotBlank()) statusExtraParts.add(dd2)
                if (isRedZone) statusExtraParts.add("RED ZONE")
            }
        } else if (sport.equals("Baseball", ignoreCase = true)) {
            // baseball — outs + occupied bases while live
            if (statusEnum == SportsStatus.LIVE && situation != null) {
                val outs = situation.optStr("outs")?.toIntOrNull()
                // "1 Out", but "0 Outs" and "2 Outs".
                if (outs != null) statusExtraParts.add("$outs ${if (outs == 1) "Out" else "Outs"}")
                val onFirst = situation.get("onFirst")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val onSecond = situation.get("onSecond")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val onThird = situation.get("onThird")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val occupied = buildList {
                    if (onFirst) add("1st")
                    if (onSecond) add("2nd")
                    if (onThird) add("3rd")
                }
                when {
                    // All three bases give "Bases loaded"; otherwise e.g. "On 1st & 3rd".
                    occupied.size == 3 -> statusExtraParts.add("Bases loaded")
                    occupied.isNotEmpty() -> statusExtraParts.add("On ${occupied.joinToString(" & ")}")
                }
            }
            // featured athletes on the status object, keyed W/L/S/P; at most three are shown
            val featured = (status?.getAsJsonArray("featuredAthletes"))
                ?.let { arr ->
                    (0 until arr.size()).mapNotNull { arr[it]?.takeIf { e -> e.isJsonObject }?.asJsonObject }
                        .mapNotNull { fa ->
                            val abbr = fa.optStr("abbreviation")
                                ?: fa.optStr("name")?.take(1)?.uppercase()
                                ?: return@mapNotNull null
                            val ath = fa.getAsJsonObject("athlete") ?: return@mapNotNull null
                            val name = ath.optStr("shortName") ?: ath.optStr("lastName") ?: return@mapNotNull null
                            if (abbr in listOf("W", "L", "S", "P")) "$abbr: $name" else null
                        }
                }
            if (!featured.isNullOrEmpty()) statusExtraParts.add(featured.take(3).joinToString(" · "))
        }

        // knockout series scores (soccer: pens/agg) + per-team shootout/aggregate
        val scoreForKnockoutHome = homeComp?.optObj("shootoutScore")?.optStr("displayValue")
            ?: homeComp?.optStr("shootoutScore")
        val scoreForKnockoutAway = awayComp?.optObj("shootoutScore")?.optStr("displayValue")
            ?: awayComp?.optStr("shootoutScore")
        // Pens are shown only when both sides have a non-blank shootout score.
        if (!scoreForKnockoutHome.isNullOrBlank() && !scoreForKnockoutAway.isNullOrBlank()) {
            statusExtraParts.add("Pens: $scoreForKnockoutHome-$scoreForKnockoutAway")
        }
        val scoreForAggHome = homeComp?.optObj("aggregateScore")?.optStr("displayValue")
            ?: homeComp?.optStr("aggregateScore")
        val scoreForAggAway = awayComp?.optObj("aggregateScore")?.optStr("displayValue")
            ?: awayComp?.optStr("aggregateScore")
        // An aggregate of 0-0 is left out. Any other pair with both values present is shown.
        if (!scoreForAggHome.isNullOrBlank() && !scoreForAggAway.isNullOrBlank()
            && (scoreForAggHome != "0" || scoreForAggAway != "0")) {
            statusExtraParts.add("Agg: $scoreForAggHome-$scoreForAggAway")
        }

        // match timeline from competition.details: keep goals and red cards.
        val timeline = mutableListOf<SportsMatchTimelineEvent>()
        val detailsArr = competition.getAsJsonArray("details")
        if (detailsArr != null) {
            for (i in 0 until detailsArr.size()) {
                val d = detailsArr[i]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val isScoring = d.get("scoringPlay")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val isRed = d.get("redCard")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                // Red-card entries are kept even if not scoring, and red card wins the type over
                // penalty or own goal.
                if (!isScoring && !isRed) continue

                val clock = (d.getAsJsonObject("clock")?.optStr("displayValue") ?: "").trim()
                val who = d.getAsJsonArray("athletesInvolved")
                    ?.firstOrNull()
                    ?.takeIf { it.isJsonObject }?.asJsonObject
                val scorer = who?.optStr("shortName") ?: who?.optStr("displayName") ?: ""
                // Entries with neither a scorer nor a clock are dropped.
                if (scorer.isBlank() && clock.isBlank()) continue   // nothing to show
                val isPen = d.get("penaltyKick")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val isOwn = d.get("ownGoal")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
                val teamId = d.getAsJsonObject("team")?.optStr("id") ?: ""
                // An entry without a team id is placed on the home side.
                val sideIsHome = teamId.isBlank() || teamId == homeId
                timeline.add(
                    SportsMatchTimelineEvent(
                        time = clock,
                        type = when {
                            isRed -> "Red Card"
                            isPen -> "Penalty Goal"
                            isOwn -> "Own Goal"
                            else -> "Goal"
                        },
                        player = scorer,
                        detail = when { isPen -> "(pen)"; isOwn -> "(og)"; else -> "" },
                        isHome = sideIsHome,
                    )
                )
            }
        }

        val statusExtra = statusExtraParts.joinToString(" · ")

        // cricket, racing and tennis show the phase label as detail.
        val showPhaseAsDetail = (format == SportsEventFormat.CRICKET ||
            format == SportsEventFormat.MOTORSPORT || format == SportsEventFormat.TENNIS) && statusDetail.isNotBlank()
        // This value only feeds the summary fallback. The event's eventDetail field receives
        // statusExtra.
        val eventDetail = when {
            showPhaseAsDetail -> statusDetail
            statusExtra.isNotBlank() -> statusExtra
            else -> ""
        }

        // Same more-than-two rule as isFightMulti, but keyed on the format, so any sport name
        // containing "mma" or "fight" qualifies.
        val combatComps = format == SportsEventFormat.COMBAT && (competitions?.size() ?: 0) > 2

        // multi-participant results for golf leaderboards, full card sides and racing finishing orders.
        val results: List<SportsParticipantResult> = when {
            combatComps -> {
                // MMA card: one bout per competitions[] entry.
                competitions?.mapNotNull { bEl ->
                    val b = bEl.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                    val boutComps = b.getAsJsonArray("competitors") ?: return@mapNotNull null
                    val names = mutableListOf<String>()
                    for (ci in 0 until boutComps.size()) {
                        val bc = boutComps[ci]?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                        val fighter = bc.getAsJsonObject("athlete")?.optStr("displayName") ?: continue
                        names.add(fighter)
                    }
                    if (names.isEmpty()) return@mapNotNull null
                    SportsParticipantResult(
                        name = names.joinToString(" v "),
                        position = b.getAsJsonObject("type")?.optStr("abbreviation") ?: "",
                        scoreText = b.getAsJsonObject("status")
                            ?.getAsJsonObject("type")?.optStr("shortDetail") ?: "",
                    )
                } ?: emptyList()
            }
            // A combat event with two or fewer competitions has no per-bout results.
            format == SportsEventFormat.COMBAT -> emptyList()   // single bout
            (format == SportsEventFormat.GOLF_TOURNAMENT || format == SportsEventFormat.MOTORSPORT)
                && competitors != null -> competitors.mapNotNull { cRaw ->
                val c = cRaw.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // `order` is the finishing/leaderboard position for golf + motorsport.
                val playerName = (c.getAsJsonObject("athlete") ?: c.getAsJsonObject("team"))
                    ?.optStr("displayName") ?: return@mapNotNull null
                // order and score are passed through as strings; missing values become blank.
                SportsParticipantResult(
                    name = playerName,
                    position = c.optStr("order") ?: "",
                    scoreText = c.optStr("score") ?: "",
                )
            }
            else -> emptyList()
        }

        // display name, built from the sides when missing
        val finalEventName = eventName.ifBlank {
            listOf(homeName, awayName).filter { it.isNotBlank() }.joinToString(" vs ")
        }
        // Golf, motorsport and multi-bout cards show results instead of two sides, so the card
        // team names are blanked.
        val isPerGroup = format == SportsEventFormat.GOLF_TOURNAMENT || format == SportsEventFormat.MOTORSPORT || combatComps

        // List card
        val cardHome = if (isPerGroup) "" else homeName
        val cardAway = if (isPerGroup) "" else awayName
        // Scores are hidden only for SCHEDULED; cancelled, postponed and unknown events still show
        // any score.
        val showScores = statusEnum != SportsStatus.SCHEDULED
        val cardHomeScore = when {
            !showScores -> null
            else -> homeScore
        }
        val cardAwayScore = when {
            !showScores -> null
            else -> awayScore
        }
        val cardStatus = when {
            // Cricket cards read "session · clock", skipping whichever part is missing.
            sport.equals("Cricket", ignoreCase = true) -> listOfNotNull(
                status?.optStr("session"),
                statusClock.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            else -> statusClock
        }

        // Detail
        val liveNow = statusEnum == SportsStatus.LIVE
        // Repeats are removed using SportsBroadcast equality, e.g. the same channel listed in both
        // broadcast arrays.
        val uniqueBroadcasts = broadcasts.distinct()
        // Innings are built only for cricket, and periods only for every other format.
        val inningsHome = if (format == SportsEventFormat.CRICKET) innings(homeComp) else emptyList()
        val inningsAway = if (format == SportsEventFormat.CRICKET) innings(awayComp) else emptyList()
        val periodsHome = if (format != SportsEventFormat.CRICKET) periods(homeComp) else emptyList()
        val periodsAway = if (format != SportsEventFormat.CRICKET) periods(awayComp) else emptyList()
        // summary from the status object; fall back to the event detail
        val summaryScorecard = status?.optStr("summary") ?: eventDetail

        // Each event returned here is tagged with feedSource "ESPN".
        return SportsEvent(
            id = id,
            name = finalEventName,
            sport = sport,
            league = leagueName,
            leagueId = leagueId,
            date = date,
            startTimestamp = timestamp,
            homeTeam = cardHome,
            awayTeam = cardAway,
            homeTeamId = homeId,
            awayTeamId = awayId,
            homeScore = cardHomeScore,
            awayScore = cardAwayScore,
            status = statusEnum,
            statusDetail = statusDetail,
            ground = ground,
            statusShort = cardStatus,
            feedSource = "ESPN",
            isLive = liveNow,
            endDate = endDate,
            homeLogoUrl = homeLogo,
            awayLogoUrl = awayLogo,
            homeColor = homeColor,
            awayColor = awayColor,
            homeRecordSummary = homeRecordSummary,
            awayRecordSummary = awayRecordSummary,
            venueCity = venueCity,
            venueCapacity = venueCapacity,
            neutralSite = neutralSite,
            broadcasts = uniqueBroadcasts,
            eventFormat = format,
            summary = summaryScorecard,
            inningsHome = inningsHome,
            inningsAway = inningsAway,
            clock = statusClock,
            week = weekLabel,
            periodsHome = periodsHome,
            periodsAway = periodsAway,
            homeForm = homeForm,
            awayForm = awayForm,
            results = results,
            classEventType = classObjType,
            eventDetail = statusExtra,
            isRedZone = isRedZone,
            possession = possession,
            timelineEvents = timeline,
        )
    }

}
