/*
 * Turns a list of sports events into the flat row list a sports hub screen shows: section headers,
 * per-day event entries or horizontal rails. The layout depends on the activity's calendar view,
 * tab, compact-score preference, premium status and games filter. Rails and sections are filled in
 * a fixed order and each event is claimed by the first rail or section that takes it. The caller's
 * HashMaps are filled during a build, so follow, league, past and play-day answers carry over to
 * later builds when the same maps are passed in again.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsBrowsePolicy
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsHighlightCard
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.data.sports.SportsStatus.CANCELLED
import tv.mitalin.iptv.data.sports.SportsStatus.FINISHED
import tv.mitalin.iptv.data.sports.SportsStatus.LIVE
import tv.mitalin.iptv.data.sports.SportsStatus.POSTPONED
import tv.mitalin.iptv.data.sports.SportsStatus.SCHEDULED
import tv.mitalin.iptv.data.sports.SportsStatus.UNKNOWN
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import java.util.Date
import java.util.TimeZone
import java.util.TreeMap

/**
 * The four HashMaps are keyed by event.key and only ever gain entries here; once a key is stored,
 * the same answer is reused for as long as the caller keeps that map.
 */
class SportsRailsBuilder(
    private val activity: SportsHubActivity,
    private val events: List<SportsEvent>,
    private val teamMode: Boolean,
    private val showChannelRail: Boolean,
    private val highlights: List<SportsHighlightCard>,
    private val playDaysCache: HashMap<String, List<String>>,
    private val timeZone: TimeZone,
    private val following: SportsPreferences.Following,
    private val followCache: HashMap<String, Boolean>,
    private val leagueCache: HashMap<String, Boolean>,
    private val channelKeys: Set<String>,
    private val favoriteKeys: Set<String>,
    private val finishedCache: HashMap<String, Boolean>,
    private val nowMillis: Long,
) {
    /**
     * Returns a mixed list of SectionHeader, EventDay and MainOptionRail objects. The branch is
     * chosen in this order: day grouping, compact league list, premium rails, then plain list or
     * titled sections.
     */
    fun build(): List<Any> {
        val emptyEvents = emptyList<SportsEvent>()
        val emptyHighlights = emptyList<SportsHighlightCard>()
        // The calendar view or the "Sports" tab always goes to the day grouping at the end,
        // whatever the other flags say.
        return if (!activity.isCalendarView() && activity.currentTab != "Sports") {
            if (activity.currentTab == "Games" && activity.getPreferences().compactScores) {
                run {
                    val rows = ArrayList<Any>()
                    // One header per league, sorted by league name
                    events.groupBy { it.league }.toSortedMap().forEach { (league, leagueEvents) ->
                        val first = leagueEvents.first()
                        // The header id "league:$league" is also the key looked up in selectedIds.
                        // When it is selected, only the header is emitted but it still shows the
                        // full count. For example, a selected league with 3 events gives 1 row,
                        // and an unselected one gives 4.
                        rows.addAll(listOf(SectionHeader("league:$league", "$league  ·  ${leagueEvents.size}", first.leagueId, leagueEvents.size, first.matchday)) + if (activity.selectedIds.contains("league:$league")) emptyEvents else leagueEvents.map { EventDay(it, activity.currentDay) })
                    }
                    rows
                }
            } else if (activity.currentTab == "Games" && activity.isPremium()) {
                run {
                    // Shared by every freshEvents call below, so the call order (following,
                    // channels, live, breaks, completed, not started, awaiting) decides which rail
                    // owns an event.
                    val uniqueIds = HashSet<String>()

                    // Keeps only events not already placed in an earlier rail
                    fun freshEvents(list: List<SportsEvent>): List<SportsEvent> {
                        val result = ArrayList<SportsEvent>()
                        for (event in list) {
                            // add returns false for a key already present, so repeats inside the
                            // same list are dropped too.
                            if (uniqueIds.add(event.key)) {
                                result.add(event)
                            }
                        }
                        return result
                    }

                    val followingEvents = freshEvents(events
                            .asSequence()
                            .filter {
                                // In team mode, followsTeam is asked once per event key and
                                // remembered in followCache. Otherwise the league follow check
                                // goes through leagueCache, with a fallback on the event's
                                // leagueId.
                                if (teamMode) {
                                    val key = it.key
                                    val cached = followCache[key]
                                    if (cached != null) {
                                        cached
                                    } else {
                                        val followed = following.followsTeam(it)
                                        followCache[key] = followed
                                        followed
                                    }
                                } else {
                                    (isFollowed(leagueCache, following, it) || following.leagues.contains(it.leagueId))
                                }
                            }.toList())

                    // When this is empty, channel events stay unclaimed and can land in the status
                    // rails below.
                    val preferredChannelEvents = if (!teamMode && showChannelRail && !activity.hideChannelRail && activity.gamesFilter !in listOf("Yesterday", "Replays")) {
                        freshEvents(events
                            .asSequence()
                            .filter { it.key in channelKeys }
                            .toList())
                    } else {
                        emptyList()
                    }

                    // Live events are split by whether cricketIntervalBadge returns a badge. Each
                    // list is then narrowed by forYouFilter only when the For You view is on.
                    val live = freshEvents(events.filter { it.status == LIVE && it.cricketIntervalBadge() == null })
                    val liveNow = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, live)
                    val breaks = freshEvents(events.filter { it.status == LIVE && it.cricketIntervalBadge() != null })
                    val breaksNow = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, breaks)
                    // An event that is not live counts as finished once isPastCached says it is
                    // past; that answer is then frozen in finishedCache.
                    val completed = freshEvents(events.filter { it.status == FINISHED || (it.status != LIVE && isPastCached(finishedCache, nowMillis, timeZone, it)) })
                    val completedNow = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, completed)
                    // A SCHEDULED event with no startUnix lands here, unless an earlier rail
                    // already claimed it.
                    val notStarted = freshEvents(events.filter { it.status !in listOf(LIVE, FINISHED, CANCELLED, POSTPONED) && (it.startUnix == null || it.startUnix > nowMillis) })
                    val scheduledNow = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, notStarted)
                    // Catches events whose start time has passed but that are neither marked
                    // finished nor past. This check calls SportsText.isPast directly, without the
                    // cache.
                    val awaitingFreshInfo = freshEvents(events.filter {
                        it.status in listOf(SCHEDULED, UNKNOWN) &&
                            it.startUnix != null &&
                            it.startUnix <= nowMillis &&
                            !SportsText.isPast(it, nowMillis, timeZone)
                    })
                    val awaitingFreshInfoNow = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, awaitingFreshInfo)
                    val rails = ArrayList<Any>()
                    // The following rail, when present, is always first.
                    if (followingEvents.isNotEmpty()) rails.add(MainOptionRail("rail_following", if (teamMode) "★ Your teams" else "★ You follow", followingEvents.size, followingEvents, activity.currentDay, emptyHighlights))
                    if (preferredChannelEvents.isNotEmpty() && !activity.hideChannelRail && activity.gamesFilter !in listOf("Yesterday", "Replays")) rails.add(MainOptionRail("rail_channels", "Top matches on your channels", preferredChannelEvents.size, preferredChannelEvents, activity.currentDay, emptyHighlights))
                    if (activity.gamesFilter == "Yesterday") {
                        val older = forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, events.filter { it.key !in followingEvents.map { followed -> followed.key }.toSet() })
                        // If any of these events reports "Earlier day", the rail gets the title
                        // for results plus earlier days.
                        if (older.isNotEmpty()) rails.add(MainOptionRail("rail_finished", if (older.any { it.statusText == "Earlier day" }) "Results & earlier play days" else "Final & recent — Finished", older.size, older, activity.currentDay, emptyHighlights))
                        if (highlights.isNotEmpty()) rails.add(MainOptionRail("rail_highlights", "Highlights", highlights.size, emptyEvents, activity.currentDay, highlights))
                    } else if (activity.gamesFilter == "Today") {
                        // Today order: live, breaks, later today, awaiting update, finished,
                        // highlights. Only non-empty rails are added.
                        if (liveNow.isNotEmpty()) rails.add(MainOptionRail("rail_live", "\u2022 Live now", liveNow.size, liveNow, activity.currentDay, emptyHighlights))
                        if (breaksNow.isNotEmpty()) rails.add(MainOptionRail("rail_intervals", "Breaks & intervals", breaksNow.size, breaksNow, activity.currentDay, emptyHighlights))
                        if (scheduledNow.isNotEmpty()) rails.add(MainOptionRail("rail_later", "Later today", scheduledNow.size, scheduledNow, activity.currentDay, emptyHighlights))
                        if (awaitingFreshInfoNow.isNotEmpty()) rails.add(MainOptionRail("rail_awaiting", "Started · awaiting feed update", awaitingFreshInfoNow.size, awaitingFreshInfoNow, activity.currentDay, emptyHighlights))
                        if (completedNow.isNotEmpty()) rails.add(MainOptionRail("rail_finished", "Final & recent — Finished", completedNow.size, completedNow, activity.currentDay, emptyHighlights))
                        if (highlights.isNotEmpty()) rails.add(MainOptionRail("rail_highlights", "Highlights", highlights.size, emptyEvents, activity.currentDay, highlights))
                        // Highlights count as a rail, so this fallback runs only when no status
                        // rail and no highlights rail was made.
                        if (rails.isEmpty() && events.isNotEmpty()) {
                            rails.add(MainOptionRail("rail_today", "Today's matches", events.size, forYouFilter(teamMode, showChannelRail, channelKeys, following, favoriteKeys, events), activity.currentDay, emptyHighlights))
                        }
                    } else if (activity.gamesFilter == "Tomorrow") {
                        // Keeps events not shown in the following or channel rails and keeps only
                        // the first event per key.
                        val tomorrowEvents = forYouFilter(
                            teamMode,
                            showChannelRail,
                            channelKeys,
                            following,
                            favoriteKeys,
                            events.filter { candidate -> (followingEvents + preferredChannelEvents).none { played -> played.key == candidate.key } }.distinctBy { it.key },
                        )
                        if (tomorrowEvents.isNotEmpty()) rails.add(MainOptionRail("rail_tomorrow", "Tomorrow", tomorrowEvents.size, tomorrowEvents, activity.currentDay, emptyHighlights))
                        if (highlights.isNotEmpty()) rails.add(MainOptionRail("rail_highlights", "Highlights", highlights.size, emptyEvents, activity.currentDay, highlights))
                    } else {
                        val remaining = forYouFilter(
                            teamMode,
                            showChannelRail,
                            channelKeys,
                            following,
                            favoriteKeys,
                            events.filter { candidate -> (followingEvents + preferredChannelEvents).none { played -> played.key == candidate.key } },
                        )
                        // The rail id carries the filter name. The title is "Live now" when
                        // backdropReady is set, otherwise "Replays" or the filter text itself.
                        if (remaining.isNotEmpty()) rails.add(MainOptionRail("rail_day_${activity.gamesFilter}", if (activity.backdropReady) "\u2022 Live now" else if (activity.gamesFilter == "Replays") "Replays" else activity.gamesFilter, remaining.size, remaining, activity.currentDay, emptyHighlights))
                        if (highlights.isNotEmpty()) rails.add(MainOptionRail("rail_highlights", "Highlights", highlights.size, emptyEvents, activity.currentDay, highlights))
                    }
                    rails
                }
            } else {
                val visibleEvents = events
                // Tabs other than "Games" get one EventDay per event, with no headers.
                val rows = if (activity.currentTab != "Games") {
                    visibleEvents.map { EventDay(it, activity.currentDay) }
                } else {
                    // Ordered (title, events) pairs. Sections are only turned into rows after all
                    // pairs exist, so the order of the += calls below is the display order.
                    val rails = mutableListOf<Pair<String, List<SportsEvent>>>()
                    val followingEvents = visibleEvents
                        .asSequence()
                        .filter {
                            if (teamMode) {
                                val key = it.key
                                val cached = followCache[key]
                                if (cached != null) {
                                    cached
                                } else {
                                    val followed = following.followsTeam(it)
                                    followCache[key] = followed
                                    followed
                                }
                            } else {
                                (isFollowed(leagueCache, following, it) || following.leagues.contains(it.leagueId))
                            }
                        }
                        .toList()
                    // Only this pair is skipped when empty. The other pairs are always added, and
                    // empty ones vanish at the row step.
                    if (followingEvents.isNotEmpty()) rails += (if (teamMode) "★ Your teams" else "★ You follow") to followingEvents
                    rails += "Live now" to forYouFilter(
                        teamMode,
                        showChannelRail,
                        channelKeys,
                        following,
                        favoriteKeys,
                        visibleEvents.filter { it.status == LIVE && it.cricketIntervalBadge() == null },
                    )
                    rails += "Breaks & intervals" to forYouFilter(
                        teamMode,
                        showChannelRail,
                        channelKeys,
                        following,
                        favoriteKeys,
                        visibleEvents.filter { it.status == LIVE && it.cricketIntervalBadge() != null },
                    )
                    // Relies on statusText being "Earlier day" rather than on status or time.
                    rails += "Earlier play days" to forYouFilter(
                        teamMode,
                        showChannelRail,
                        channelKeys,
                        following,
                        favoriteKeys,
                        visibleEvents.filter { it.statusText == "Earlier day" },
                    )
                    // Excludes live, earlier-day and past events. The past check shares
                    // finishedCache with the next pair, so both pairs see the same answer for an
                    // event.
                    rails += "Upcoming" to forYouFilter(
                        teamMode,
                        showChannelRail,
                        channelKeys,
                        following,
                        favoriteKeys,
                        visibleEvents.filter { it.status != LIVE && it.statusText != "Earlier day" && !isPastCached(finishedCache, nowMillis, timeZone, it) },
                    )
                    rails += "Final & recent" to forYouFilter(
                        teamMode,
                        showChannelRail,
                        channelKeys,
                        following,
                        favoriteKeys,
                        visibleEvents.filter { it.status != LIVE && isPastCached(finishedCache, nowMillis, timeZone, it) },
                    )
                    val finalRails = rails.toList()
                    val rows = ArrayList<Any>()
                    // An event is listed only under the first section that contains it
                    val seen = HashSet<String>()
                    for ((title, railEvents) in finalRails) {
                        val freshEvents = railEvents.filter { event -> seen.add(event.key) }
                        rows.addAll(if (freshEvents.isEmpty()) emptyList() else {
                            // The title doubles as the header id and the selectedIds key. The
                            // shown count is the number left after earlier sections took their
                            // events.
                            listOf(SectionHeader(title, "$title  ·  ${freshEvents.size}", "", freshEvents.size, null)) + if (activity.selectedIds.contains(title)) emptyList<Any>() else freshEvents.map { EventDay(it, activity.currentDay) }
                        })
                    }
                    rows
                }
                rows
            }
        } else {
            run {
                // Uses the device clock, not nowMillis. The day strings are compared as text
                // below, so the filter and sort are right only when this format sorts
                // chronologically as text.
                val today = activity.createDateFormat().format(Date())
                // Each event is expanded into one entry per play day on the requested side of today
                val occurrences = events.flatMap { event ->
                    val dayCacheKey = event.key
                    (playDaysCache.getOrPut(dayCacheKey) { SportsText.playDays(event, timeZone) })
                        .filter { day -> if (activity.mode == "Results") day <= today else day >= today }
                        .map { EventDay(SportsBrowsePolicy.occurrence(event, it, today, timeZone), it) }
                }.groupBy { it.day }
                // In Results the newest day comes first; otherwise days run in ascending order.
                val dayComparator = if (activity.mode == "Results") reverseOrder<String>() else naturalOrder<String>()
                val grouped = TreeMap<String, List<EventDay>>(dayComparator)
                grouped.putAll(occurrences)
                val rows = ArrayList<Any>()
                // The header id is the raw day string, and the title is its long formatted date.
                // Selecting a day hides its entries but keeps the header.
                grouped.forEach { (day, dayEvents) ->
                    rows.addAll(listOf(SectionHeader(day, activity.formatDate("EEEE, d MMMM yyyy", SportsText.safeParseDay(day, timeZone), timeZone), "", dayEvents.size, null)) + if (activity.selectedIds.contains(day)) emptyList<Any>() else dayEvents)
                }
                rows
            }
        }
    }
    /**
     * The cache is keyed by event key, not league id, so each event gets its own stored answer.
     */
    private fun isFollowed(cache: HashMap<String, Boolean>, following: SportsPreferences.Following, event: SportsEvent): Boolean =
        cache.getOrPut(event.key) { following.follows(event) }

    /**
     * The stored answer is never refreshed, so a later nowMillis does not change an event already
     * cached as not past.
     */
    private fun isPastCached(cache: HashMap<String, Boolean>, nowSeconds: Long, zone: TimeZone, event: SportsEvent): Boolean =
        cache.getOrPut(event.key) { SportsText.isPast(event, nowSeconds, zone) }

    /**
     * In the For You view only the events the user cares about stay: followed teams (only those in
     * team mode), followed leagues, favourites and, with the channel rail, events on their
     * channels. Outside For You every event stays.
     */
    private fun forYouFilter(
        teamMode: Boolean,
        showChannelRail: Boolean,
        channelKeys: Set<String>,
        following: SportsPreferences.Following,
        favoriteKeys: Set<String>,
        events: List<SportsEvent>,
    ): List<SportsEvent> {
        // Without the For You view the input list is returned unchanged.
        if (!activity.homeForYou) return events
        return events.filter { event ->
            if (teamMode) following.followsTeam(event)
            else following.follows(event) || event.key in favoriteKeys || (showChannelRail && event.key in channelKeys)
        }
    }
}
