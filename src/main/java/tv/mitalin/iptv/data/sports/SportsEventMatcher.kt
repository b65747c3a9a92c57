/*
 * Decides whether guide programmes and channels carry a given sports event. Team fixtures match
 * when normalised name variants of both sides (from names plus caller aliases) appear in a guide
 * title with the same competition scope. Player and motorsport events can also match through
 * league words in tournament broadcasts. preparedMatcher and preparedClassifier do the per-event
 * work once and return closures to apply across many titles or programmes, while matches and
 * classify are one-shot wrappers. classify sorts programmes by a window around kickoff into live,
 * upcoming, replay or catch-up kinds, and contradictsFixture flags entries that point to something
 * else.
 */
package tv.mitalin.iptv.data.sports

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

object SportsEventMatcher {
    /**
     * A getter, so each use reads SportsCarrierConfig.current afresh and config changes apply
     * without rebuilding this object.
     */
    private val carriers: SportsCarrierData get() = SportsCarrierConfig.current
    /**
     * Has no (?i) flag and is only applied to text already passed through SportsText.normalise.
     */
    private val replayWords = Regex("""\b(replay|repeat|highlights|classic)\b""")
    private val shortProgramme = Regex(
        """\b(highlights?|classic|mini|minis|condensed|wrap|wrapup|preview|review|analysis)\b""",
    )
    /**
     * Case-insensitive; matches "v", "vs.", "versus" and "contra" as words, or a space-surrounded
     * "@" or "x", as in "Leeds x Porto".
     */
    private val fixtureSeparator = Regex("""(?i)\b(vs?\.?|versus|contra)\b|\s(?:@|x)\s""")

    // Sports where competitors are individual players rather than teams
    private val playerSports = setOf("tennis", "", "fighting", "", "boxing", "darts")

    /**
     * Checks by substring, so a word like "hockey" also hits "ice hockey"; the configured sports
     * network list is checked first.
     */
    fun isSportsGroupName(normalisedCategoryName: String): Boolean =
        SportsCarrierConfig.safeContains(carriers.sportsNetwork, normalisedCategoryName) ||
            normalisedCategoryName.contains("football") || normalisedCategoryName.contains("soccer") ||
            normalisedCategoryName.contains("futbol") || normalisedCategoryName.contains("futebol") ||
            normalisedCategoryName.contains("deporte") || normalisedCategoryName.contains("esporte") ||
            normalisedCategoryName.contains("basketball") || normalisedCategoryName.contains("baloncesto") ||
            normalisedCategoryName.contains("hockey") || normalisedCategoryName.contains("baseball") ||
            normalisedCategoryName.contains("beisbol") || normalisedCategoryName.contains("rugby") ||
            normalisedCategoryName.contains("") || normalisedCategoryName.contains("") ||
            normalisedCategoryName.contains("lucha") || normalisedCategoryName.contains("live events") ||
            normalisedCategoryName.contains("eventos")

    /**
     * Builds name variants for one competitor. With parts novak and djokovic in tennis it adds
     * "djokovic novak", "n djokovic" and "djokovic".
     */
    fun names(name: String, sport: String): List<String> {
        // For cricket a trailing " cricket" or " cricket team" is dropped, so "India Cricket"
        // becomes "India".
        val cleaned = if (sport.equals("Cricket", true)) name.replace(Regex("""(?i)\s+(cricket|cricket team)$"""), "").trim() else name
        val base = SportsText.curatedAliases(cleaned, sport).toMutableList()
        // Player sports and doubles pairs such as "A / B" get per-person variants; team names
        // without a slash keep only curated aliases.
        if (sport.lowercase(Locale.ROOT) in playerSports || '/' in cleaned) {
            cleaned.split('/')
                .map { it.trim() }
                .filterNot { it.isBlank() }
                .forEach { raw ->
                    val parts = SportsText.normalise(raw.replace(",", " ").trim()).split(' ')
                        .filterNot { it.isBlank() }
                    if (parts.size >= 2) {
                        val first = parts.first()
                        val last = parts.last()
                        // middle is every word after the first, the last word included.
                        val middle = parts.drop(1).joinToString(" ")
                        base += "$middle $first"
                        base += "$last $first"
                        if (first.length > 0 && last.length >= 3) base += "${first.first()} $last"
                        if (last.length >= 4) base += last
                        if (parts.size >= 3 && middle.length >= 4) base += middle
                    }
                }
        }
        // cleaned and the raw name come first, so distinctBy keeps them over variants with the
        // same normalised form; strings shorter than 2 are dropped.
        return (listOf(cleaned, name) + base).filter { it.length >= 2 }.distinctBy { SportsText.normalise(it) }
    }

    /**
     * A case-insensitive substring test, not a whole-word one.
     */
    private fun containsAnyAsciiAnchor(source: String, anchors: List<String>): Boolean = anchors.any { source.contains(it, true) }

    /**
     * Lower is better: 0 for a network listed for the sport (or for Canadian Football), 1 for a
     * general sports network, 2 for any other channel when replay is set, otherwise 3.
     */
    fun channelPriority(event: SportsEvent, name: String, replay: Boolean = false): Int {
        val normalised = SportsText.normalise(name)
        val primaryNetworks = if (event.league.contains("Canadian Football", true) || event.league.equals("", true)) {
            carriers.canadianFootballNetworks
        } else {
            // A sport with no entry yields null, which is passed on to safeContains.
            carriers.specificNetworks[event.sport.lowercase(Locale.ROOT)]
        }
        return when {
            SportsCarrierConfig.safeContains(primaryNetworks, normalised) -> 0
            SportsCarrierConfig.safeContains(carriers.sportsNetwork, normalised) -> 1
            replay -> 2
            else -> 3
        }
    }

    fun matches(
        event: SportsEvent,
        title: String,
        aliases: Map<String, List<String>> = emptyMap(),
    ): Boolean = preparedMatcher(event, aliases)(title)

    internal fun preparedMatcher(
        event: SportsEvent,
        aliases: Map<String, List<String>> = emptyMap(),
    ): (String) -> Boolean {
        // Whiparound events skip team logic and defer wholly to SportsBroadcasterPolicy.
        if (event.isWhiparound) {
            return { title ->
                SportsBroadcasterPolicy.matchesWhiparoundChannel(event, title)
            }
        }
        // Computed once from the event; each candidate title must yield the same scope.
        val scope = SportsText.competitionScope("${event.league} ${event.home} ${event.away} ${event.title}")
        val hasTeams = event.home.isNotBlank() && event.away.isNotBlank()
        val homeAnchors = if (hasTeams) {
            names(event.home, event.sport).plus(aliases[event.homeId].orEmpty()).map(SportsText::normalise).filter { it.length >= 2 }
        } else {
            emptyList()
        }
        val awayAnchors = if (hasTeams) {
            names(event.away, event.sport).plus(aliases[event.awayId].orEmpty()).map(SportsText::normalise).filter { it.length >= 2 }
        } else {
            emptyList()
        }
        val title = SportsText.normalise(event.title)
        // Without both teams, an event title under 10 normalised characters is too generic, so the
        // matcher rejects every title.
        if (!hasTeams && title.length < 10) return { false }
        // Keeps the longest word of each anchor, ignoring "and" and dropping words with non-ASCII
        // letters; "manchester united" gives "manchester".
        val homeWordAnchors = homeAnchors
            .mapNotNull { anchor -> anchor.split(' ').filter { it != "and" }.maxByOrNull { it.length } }
            .filterNot(SportsText::hasNonAsciiWordChar)
            .distinct()
        val awayWordAnchors = awayAnchors
            .mapNotNull { anchor -> anchor.split(' ').filter { it != "and" }.maxByOrNull { it.length } }
            .filterNot(SportsText::hasNonAsciiWordChar)
            .distinct()
        // Only for events without teams: the event title's longest word serves as the single
        // pre-check anchor.
        val significantTitleWord = if (!hasTeams) {
            title.split(' ')
                .filterNot { it == "and" }
                .maxByOrNull { it.length }
                ?.takeUnless(SportsText::hasNonAsciiWordChar)
        } else {
            null
        }
        return { programmeTitle ->
            val requiresWordAnchor = !SportsText.hasNonAsciiWordChar(programmeTitle)
            val hasRequiredWordAnchor = if (!requiresWordAnchor) {
                true
            } else if (hasTeams) {
                (homeWordAnchors.isEmpty() || containsAnyAsciiAnchor(programmeTitle, homeWordAnchors)) &&
                    (awayWordAnchors.isEmpty() || containsAnyAsciiAnchor(programmeTitle, awayWordAnchors))
            } else {
                significantTitleWord?.let { programmeTitle.contains(it, true) } ?: true
            }
            // Padding both ends with spaces turns the " $it " tests into whole-phrase matches, so
            // "inter" does not hit "internacional".
            hasRequiredWordAnchor && " ${SportsText.normalise(programmeTitle)} ".let { padded ->
                val hasTeamsInGuide = if (hasTeams) {
                    homeAnchors.any { " $it " in padded } && awayAnchors.any { " $it " in padded }
                } else {
                    " $title " in padded
                }
                // Even with both teams present, a different competition scope rejects the title.
                hasTeamsInGuide && scope == SportsText.competitionScope(programmeTitle)
            }
        }
    }

    /**
     * Returns LIVE, POSSIBLE_BROADCASTER or null for tournament-style programmes where no team
     * pair exists.
     */
    fun matchesTournamentBroadcast(
        event: SportsEvent,
        title: String,
        channelName: String = "",
    ): SportsWatchKind? {
        val sportKey = event.sport.lowercase(Locale.ROOT)
        // Continues only for the listed sport keys or the tennis, golf or motorsport formats.
        if (sportKey !in setOf("tennis", "", "motorsport") &&
            event.format !in setOf(
                SportsEventFormat.TENNIS,
                SportsEventFormat.GOLF_TOURNAMENT,
                SportsEventFormat.MOTORSPORT,
            )
        ) {
            return null
        }
        if (SportsText.competitionScope("${event.league} ${event.home} ${event.away} ${event.title}") !=
            SportsText.competitionScope(title)
        ) {
            return null
        }
        val normalised = SportsText.normalise(title)
        // Highlights, previews, analysis and replays never count as a tournament broadcast.
        if (shortProgramme.containsMatchIn(normalised) || replayWords.containsMatchIn(normalised)) return null
        val sportSignal = when (sportKey) {
            "tennis" -> Regex(
                """\b(atp|wta|tennis|grand slam|wimbledon|roland garros|us open|australian open|davis cup|laver cup)\b""",
            ).containsMatchIn(normalised)
            "" -> Regex("").containsMatchIn(normalised)
            else -> Regex("""\b(f1|formula 1|motogp|indycar|nascar|grand prix|gp)\b""").containsMatchIn(normalised)
        }
        // League words of 4+ characters that are not all digits and not stop words; every one must
        // appear in the title.
        val tournamentWords = SportsText.normalise(event.league)
            .split(' ')
            .filter { it.length >= 4 && !it.all(Char::isDigit) && it !in tournamentStopWords }
        // An empty word list gives false rather than a vacuous match.
        val leagueSignal = tournamentWords.isNotEmpty() && tournamentWords.all { SportsText.containsName(normalised, it) }
        val leaguePhrase = event.league
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
        val leaguePhraseSignal = leaguePhrase.length >= 6 && SportsText.containsName(normalised, leaguePhrase)
        // replay = true puts unlisted channels at 2, so only listed sport or general sports
        // networks (0 or 1) stand in for a missing sport signal.
        val broadcasterPriority = channelPriority(event, channelName, replay = true)
        return when {
            // A whole league phrase is stronger evidence than scattered league words, so it is
            // checked first and alone yields LIVE.
            leaguePhraseSignal && (sportSignal || broadcasterPriority <= 1) -> SportsWatchKind.LIVE
            leagueSignal && (sportSignal || broadcasterPriority <= 1) ->
                SportsWatchKind.POSSIBLE_BROADCASTER
            sportKey == "tennis" && broadcasterPriority == 0 && Regex(
                "",
            ).containsMatchIn(normalised) -> SportsWatchKind.POSSIBLE_BROADCASTER
            else -> null
        }
    }

    /**
     * Search terms for player, motor and racing sports; every other sport returns an empty list.
     */
    fun tournamentTerms(event: SportsEvent): List<String> {
        val sport = event.sport.lowercase(Locale.ROOT)
        if (sport !in playerSports && "motor" !in sport && "racing" !in sport) {
            return emptyList()
        }
        val phrase = event.league
            .replace(Regex("""(?i)\b(atp|wta|itf|challenger|men'?s|women'?s|singles|doubles|mixed|tour|20\d\d)\b"""), " ")
            .replace(Regex(""), " ")
            .trim()
        val words = SportsText.normalise(event.league)
            .split(' ')
            .filter { it.length >= 4 && !it.all(Char::isDigit) && it !in tournamentStopWords }
        // Phrase first, then the full league, then single words; each is trimmed, kept at 4+
        // characters and deduplicated by normalised form.
        return (listOf(phrase, event.league) + words)
            .map { it.trim() }
            .filter { it.length >= 4 }
            .distinctBy(SportsText::normalise)
    }

    fun showsCompetitionInGuide(event: SportsEvent, programmeTitle: String): Boolean {
        val title = SportsText.normalise(programmeTitle)
        // Blank, short-form or replay titles never count as showing the competition.
        if (title.isBlank() || shortProgramme.containsMatchIn(title) || replayWords.containsMatchIn(title)) return false
        val league = SportsText.normalise(event.league)
        // First tries the full normalised league name when it has at least 3 characters.
        if (league.length >= 3 && SportsText.containsName(title, league)) return true
        // Otherwise falls back on fixed title spellings keyed by the lowercased leagueId; ids not
        // listed give false.
        return when (event.leagueId.lowercase(Locale.ROOT)) {
            "4328", "eng.1" -> title.contains("premier league") || title.contains("")
            "4335", "esp.1" -> title.contains("laliga") || title.contains("la liga")
            "4332", "ita.1" -> title.contains("serie a")
            "4331", "ger.1" -> title.contains("bundesliga")
            "4334", "fra.1" -> title.contains("ligue 1")
            "4350", "mex.1" -> title.contains("liga mx") || title.contains("apertura") || title.contains("clausura")
            "4480", "uefa.champions" -> title.contains("champions league") || title.contains("")
            "4481", "uefa.europa" -> title.contains("europa league") || title.contains("")
            "conmebol.libertadores", "4487" -> title.contains("libertadores")
            "conmebol.sudamericana" -> title.contains("sudamericana")
            "ufc" -> title.contains("")
            "f1", "4370" -> title.contains("formula 1") || title.contains("") || title.contains("grand prix")
            "4443" -> title.contains("")
            else -> false
        }
    }

    /**
     * Words too generic to identify a tournament, filtered out in both matchesTournamentBroadcast
     * and tournamentTerms.
     */
    private val tournamentStopWords = setOf(
        "", "", "", "tour", "challenger", "open", "masters", "grand", "slam", "", "trophy",
        "championship", "championships", "tournament", "series", "finals", "final", "semifinal",
        "quarterfinal", "", "mens", "women", "womens", "singles", "doubles", "mixed", "tennis", "",
        "", "", "world", "", "fight", "night", "boxing", "darts", "", "premier", "league", "live",
        "round", "day",
    )

    /**
     * True when a guide entry looks like a different programme from the event.
     */
    fun contradictsFixture(
        event: SportsEvent,
        programmeTitle: String,
        aliases: Map<String, List<String>> = emptyMap(),
    ): Boolean {
        val raw = programmeTitle.trim()
        // Titles under 4 characters never contradict.
        if (raw.length < 4) return false
        val title = SportsText.normalise(raw)
        val vagueGuideEntry = title in setOf(
            "", "", "to be announced", "no information", "", "sign off", "programmes",
        )
        // Placeholder entries and titles the full matcher accepts never contradict.
        if (vagueGuideEntry || matches(event, raw, aliases)) return false
        // A title shaped like a fixture that names neither side (names of 3+ characters)
        // contradicts; naming just one side falls through to the later checks.
        if (fixtureSeparator.containsMatchIn(raw)) {
            val home = (names(event.home, event.sport) + aliases[event.homeId].orEmpty())
                .map(SportsText::normalise)
            val away = (names(event.away, event.sport) + aliases[event.awayId].orEmpty())
                .map(SportsText::normalise)
            val hasHome = home.any { it.length >= 3 && SportsText.containsName(title, it) }
            val hasAway = away.any { it.length >= 3 && SportsText.containsName(title, it) }
            if (!hasHome && !hasAway) return true
        }
        // Naming the event's competition outweighs the sport keyword check below.
        if (showsCompetitionInGuide(event, raw)) return false
        val unrelatedSport = carriers.unrelatedSportKeywords[event.sport.lowercase(Locale.ROOT)]
        // Otherwise a contradiction needs a configured keyword for an unrelated sport; a sport
        // with no entry passes null to safeContains.
        return SportsCarrierConfig.safeContains(unrelatedSport, title)
    }

    fun classify(
        event: SportsEvent,
        channel: Channel,
        programme: EpgTimelineProgramme,
        nowUtcSeconds: Long,
    ): SportsWatchKind? = preparedClassifier(event, nowUtcSeconds)(channel, programme)

    /**
     * Kickoff, the multi-day end and the date string are worked out once per event.
     */
    internal fun preparedClassifier(
        event: SportsEvent,
        nowUtcSeconds: Long,
    ): (Channel, EpgTimelineProgramme) -> SportsWatchKind? {
        // Events without a start time, and cancelled or postponed ones, get a classifier that
        // always returns null.
        val kickoff = event.startUnix ?: return { _, _ -> null }
        if (event.status == SportsStatus.CANCELLED || event.status == SportsStatus.POSTPONED) return { _, _ -> null }
        // The end day is kept only when it falls after event.date, so single-day events get no
        // extended window.
        val lastEventDay = event.endDate?.let { SportsText.endDay(event, TimeZone.getTimeZone("UTC"))?.takeIf { day -> day > event.date } }
        val multiDayEndUnix = lastEventDay?.let { SportsText.utcStart(null, it, "") }
        // Seconds are scaled to milliseconds and formatted in UTC; kickoff 86400 gives
        // "02/01/1970".
        val dateFallback = SimpleDateFormat("dd/MM/yyyy", Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(kickoff * 1_000))
        return { channel, programme ->
            val inKickoffWindow = kotlin.math.abs(programme.startUnix - kickoff) <= 3 * 60 * 60 ||
                (programme.startUnix <= kickoff && programme.endUnix > kickoff) ||
                (multiDayEndUnix != null && programme.startUnix in kickoff..multiDayEndUnix)
            val title = SportsText.normalise(programme.title)
            val replayTitle = replayWords.containsMatchIn(title)
            val compactTitle = shortProgramme.containsMatchIn(title)
            // Short-form programmes are never classified.
            if (compactTitle) {
                null
            } else {
            // A later airing outside the window, or titled as a replay, still qualifies when its
            // title carries the event date in either format.
            val dateInTitle = (
                (!inKickoffWindow || replayTitle) && programme.startUnix > kickoff &&
                    (
                        programme.title.contains(event.date) ||
                            programme.title.contains(dateFallback)
                    )
                )
            // An in-window programme with a replay title is eligible only through the date path.
            val eligible = (inKickoffWindow && !replayTitle) || dateInTitle
            if (!eligible) {
                null
            } else {
            // Outside the window, titled as a replay, or still airing after the event finished all
            // count as a replay.
            val confidentReplay = !inKickoffWindow || replayTitle ||
                (event.status == SportsStatus.FINISHED && programme.endUnix > nowUtcSeconds)
            // Checks run in order: airing now, then future, then past with catch-up.
            when {
                programme.startUnix <= nowUtcSeconds && programme.endUnix > nowUtcSeconds ->
                    if (confidentReplay) SportsWatchKind.REPLAY_LIVE else SportsWatchKind.LIVE
                programme.startUnix > nowUtcSeconds ->
                    if (confidentReplay) SportsWatchKind.REPLAY_UPCOMING else SportsWatchKind.UPCOMING
                // Catch-up needs tvArchive == 1, a positive length and a start within the archive
                // days clamped to 1..30; a duration of 0 looks back 86400 seconds.
                channel.tvArchive == 1 &&
                    programme.endUnix > programme.startUnix &&
                    programme.startUnix < nowUtcSeconds &&
                    programme.startUnix >= nowUtcSeconds - channel.tvArchiveDuration.coerceIn(1, 30) * 86_400L ->
                        SportsWatchKind.CATCHUP
                else -> null
            }
            }
            }
        }
    }
}
