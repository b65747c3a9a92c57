/*
 * Rebuilds what the sports hub shows from the activity's current events and preferences, then
 * writes the result into the activity's views. run reads the activity state on the calling thread
 * and filters events on Dispatchers.Default through applyGuideAndFilter. It then narrows them by
 * watch options and access level, and builds rails and highlights on Dispatchers.Default with
 * SportsRailsBuilder. Finally it updates the header, hero, league jump rail, adapter, loading and
 * empty panes, and status line. Per-event HashMaps keyed by event key are created fresh in each
 * run and shared by the companion's cached helpers and the rails builder, so verdicts already
 * computed in a run are reused.
 */
package app.sports.hub

import app.addon.ui.OrderComparator
import app.cast.SortComparator
import app.ui.SportsOrderComparator
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.TimeZone
import tv.mitalin.iptv.data.sports.SportsDbPrimaryProvider
import tv.mitalin.iptv.data.sports.SportsHubAccess
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsStatus
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.data.sports.SportsWatchOption
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Rebuilds the sports hub event list in two background phases and applies the result
 * to the header, league jump rail, list, empty panes and status line.
 */
class SportsHubRefreshCoroutine(
    private val activity: SportsHubActivity,
) {
    /**
     * Filters and sorts the events on [Dispatchers.Default], builds the rows, then updates the views.
     */
    suspend fun run() {
        // toList takes a copy, so later changes to activity.events during the suspending steps do
        // not alter this pass; summary text still reads activity.events directly.
        val events = activity.events.toList()
        // Synthesized whiparound events are put ahead of the real ones only on the Games tab, with
        // no teams filter and the Today or Live & Upcoming filter. In every other case allEvents
        // holds the same events as events, and allEvents is what later decides highlights and
        // followed league names.
        val allEvents = (
            if (
                activity.currentTab == "Games" &&
                !activity.isTeamsFilterActive() &&
                listOf("Today", "Live & Upcoming").contains(activity.gamesFilter)
            ) {
                SportsText.synthesizeWhiparoundEvents(events)
            } else {
                emptyList()
            }
            ) + events
        // Each event's title, league, home and away text goes through the same normalise call
        // before the contains check, so both sides are compared in the same form.
        val filterText = SportsText.normalise(activity.filterText)
        val discoveryMode = activity.isFullAccess()
        // Whole seconds from integer division, for example 12_345 ms becomes 12.
        val nowSeconds = System.currentTimeMillis() / 1000
        val guideZone = activity.preferences.timeZone
        val following = activity.preferences.followingSnapshot()
        val personalised = activity.isGamesBrowse()
        val followedSports = activity.preferences.savedSports()
        // Starts empty and is only handed to the rails builder as its league cache.
        val isLeaguePinnedByKey = HashMap<String, Boolean>()
        val isFollowedByKey = HashMap<String, Boolean>()
        val followedLeagueIds = activity.preferences.savedLeagueIds()
        val hiddenLeagueIds = activity.preferences.hiddenLeagueIds()
        val hiddenSports = activity.preferences.hiddenSports()
        // Per-event caches shared by both phases of this refresh.
        val watchOptionsByKey = HashMap<String, List<SportsWatchOption>>()
        // Created per refresh, so cached verdicts from an earlier run are never reused.
        val isPastByKey = HashMap<String, Boolean>()
        val playableDaysByKey = HashMap<String, Set<String>?>()
        // Today's key comes from the activity's date format applied to the current time.
        val todayKeyLocal = activity.createDateFormat().format(Date())

        // withContext suspends run until phase 1 returns, so the caches it fills are complete
        // before the main-thread code below reads them.
        val next = withContext(Dispatchers.Default) {
            applyGuideAndFilter(
                events = allEvents,
                activity = activity,
                todayKeyLocal = todayKeyLocal,
                guideZone = guideZone,
                personalised = personalised,
                hiddenLeagueIds = hiddenLeagueIds,
                hiddenSports = hiddenSports,
                filterText = filterText,
                following = following,
                followedLeagueIds = followedLeagueIds,
                followedSports = followedSports,
                isFollowedByKey = isFollowedByKey,
                isLeaguePinnedByKey = isLeaguePinnedByKey,
                isPastByKey = isPastByKey,
                nowSeconds = nowSeconds,
                playableDaysByKey = playableDaysByKey,
            )
        }
        // While refreshing the games tab, prefer events with a watchable option; if none has one,
        // fall back to events with any current option or a resolved channel.
        val filtered: List<SportsEvent> =
            if (activity.isRefreshing && activity.currentTab == "Games") {
                // hasWatchableOption returns on a channelCache hit before any watch options are
                // built for that event.
                val watchable = next.filter { hasWatchableOption(watchOptionsByKey, it, activity) }
                when {
                    watchable.isNotEmpty() -> watchable
                    else -> next.filter { event ->
                        val hasLiveOrCatchup = watchOptionsForEvent(
                            watchOptionsByKey, event, activity
                        ).any { !it.lastKnown }
                        // This fallback accepts any option that is not lastKnown, including
                        // POSSIBLE_BROADCASTER options that hasWatchableOption ignores, or a
                        // cached channel.
                        hasLiveOrCatchup || activity.channelCache.containsKey(event.key)
                    }
                }
            } else {
                next
            }
        val phase1Filtered: List<SportsEvent>
        if (
            activity.currentTab == "Games" &&
            activity.gamesFilter == "Replays"
        ) {
            // The Replays filter keeps an event only if at least one of its cached watch options
            // is catch-up or a replay kind.
            phase1Filtered = filtered.filter { event ->
                watchOptionsForEvent(watchOptionsByKey, event, activity).any {
                    it.kind in setOf(
                        SportsWatchKind.CATCHUP,
                        SportsWatchKind.REPLAY_LIVE,
                        SportsWatchKind.REPLAY_UPCOMING,
                    )
                }
            }
        } else {
            phase1Filtered = filtered
        }
        // With full access the list passes through unchanged; otherwise SportsHubAccess.discovery
        // decides what remains.
        val next2: List<SportsEvent> = if (discoveryMode) {
            phase1Filtered
        } else {
            SportsHubAccess.discovery(phase1Filtered)
        }
        // Filled only with full access; the empty set otherwise makes channelMatchCount zero, so
        // the label falls back to the plain match count.
        val channelMatchedByKey: Set<String> = if (discoveryMode) {
            next2.filter { hasWatchableOption(watchOptionsByKey, it, activity) }
                .mapTo(HashSet()) { it.key }
        } else {
            emptySet()
        }
        // Live events that carry a cricket interval badge are not counted as live.
        val liveCount = next2.count {
            it.status == SportsStatus.LIVE && it.cricketIntervalBadge() == null
        }
        // Loading means a refresh job is still active while the hub is neither busy nor waiting on
        // a pending selection.
        val listLoading = activity.activeJob?.isActive == true &&
            !activity.isBusy && activity.pendingSelection == null
        val channelMatchCount = channelMatchedByKey.size

        val titlePrefix = when {
            activity.currentTab == "Games" && personalised -> "For You · "
            activity.currentTab == "Games" ->
                activity.selectedSport?.let { SportsText.sportDisplayName(it) + " · " }.orEmpty()
            else -> ""
        }
        // Example: filter Today, 3 of 10 events on channels and 2 live gives "Today · 3 of 10 on
        // your channels · 2 live"; with no matches it gives "Today · 10 matches · 2 live".
        val filterLabel = when {
            listLoading && next2.isEmpty() -> "${activity.gamesFilter} · Loading matches..."
            channelMatchCount > 0 -> "${activity.gamesFilter} · $channelMatchCount of ${next2.size} on your channels" +
                if (liveCount > 0) " · $liveCount live" else ""
            else -> "${activity.gamesFilter} · ${next2.size} matches" +
                if (liveCount > 0) " · $liveCount live" else ""
        }

        activity.headerSubtitle.text =
            titlePrefix + filterLabel

        // Remember whether focus is inside the list so the focused row can be kept in place.
        val userInList = activity.currentFocus?.let(activity::isInList) == true

        // Highlights are only shown once there are events or the hub is busy loading.
        var next3 = if (allEvents.isEmpty() && !activity.isBusy) {
            emptyList()
        } else {
            activity.getEventList()
        }
        if (personalised) {
            // League names come from both the known leagues and the events themselves; blanks are
            // dropped and duplicates removed before the case-insensitive match on card leagues.
            val followedLeagueNames = (
                activity.leagues
                    .filter { it.id in following.leagues || it.id in followedLeagueIds }
                    .map(SportsLeague::name) +
                    allEvents
                        .filter { it.leagueId in following.leagues || it.leagueId in followedLeagueIds }
                        .map(SportsEvent::league)
                ).filter(String::isNotBlank).distinct()
            // A team name comes from teamCache first, then the remembered team; names under three
            // characters are skipped before the case-insensitive substring test against card
            // titles.
            val teamNames = activity.preferences.followedTeamIds().mapNotNull { teamId ->
                (
                    activity.teamCache[teamId]
                        ?: activity.preferences.rememberedTeam(teamId)
                    )?.name?.takeIf { it.length >= 3 }
            }
            // A highlight card stays if any one of four tests passes: followed event, followed
            // sport, followed league name or followed team name in its title.
            next3 = next3.filter { card ->
                val event = card.event
                (event != null && isFollowedEvent(
                    following, followedLeagueIds, followedSports, isFollowedByKey, event
                )) ||
                    (card.sport.isNotBlank() && followedSports.any { SportsText.sameSport(it, card.sport) }) ||
                    (card.league.isNotBlank() && followedLeagueNames.any { it.equals(card.league, true) }) ||
                    (card.title.isNotBlank() && teamNames.any { card.title.contains(it, true) })
            }
        }
        // Rails are built on Dispatchers.Default from the phase 2 events and filtered highlights;
        // playDaysCache gets a new empty map rather than playableDaysByKey, and only HubItem
        // entries are kept.
        val resolvedLive = withContext(Dispatchers.Default) {
            SportsRailsBuilder(
                activity = activity,
                events = next2,
                teamMode = activity.mode == "My teams",
                showChannelRail = discoveryMode,
                highlights = next3,
                playDaysCache = HashMap(),
                timeZone = guideZone,
                following = following,
                followCache = isFollowedByKey,
                leagueCache = isLeaguePinnedByKey,
                channelKeys = channelMatchedByKey,
                favoriteKeys = followedLeagueIds,
                finishedCache = isPastByKey,
                nowMillis = nowSeconds,
            ).build().filterIsInstance<HubItem>()
        }
        if (
            activity.isHeroLayout() &&
            activity.currentTab == "Games" &&
            !activity.preferences.compactScores
        ) {
            // The hero is the event whose key plus ":" plus the current day equals heroKey, else
            // the first event; with no events the hero is hidden.
            val heroEvent = next2.firstOrNull { it.key + ":" + activity.currentDay == activity.heroKey }
                ?: next2.firstOrNull()
            if (heroEvent == null) {
                activity.hero.visibility = View.GONE
            } else {
                activity.showHero(heroEvent)
            }
        }
        if (activity.currentTab == "My Teams") {
            activity.renderMyTeams()
        }
        // Refreshing or Replays prefetches the phase 1 list, before watch-option and access
        // narrowing; otherwise the final list is prefetched.
        val prefetchList = if (activity.gamesFilter != "Replays" && !activity.isRefreshing) {
            next2
        } else {
            next
        }
        activity.prefetchEvents(prefetchList, false)

        // Names of leagues whose id is followed; they are passed to the league name comparator.
        val compoundLeagues = next2.filter { it.leagueId in followedLeagueIds }
            .mapTo(HashSet()) { it.league }
        val leagues = next2.map(SportsEvent::league).distinct().sortedWith(
            SortComparator(28, SortComparator(27, compoundLeagues))
        )
        val badgeCounts = next2.groupingBy { it.league }.eachCount()
        val leagueCompoundLive = next2.filter { it.status == SportsStatus.LIVE }
            .map { it.league }.toSet()
        // List, Map and Set comparisons are structural, so the adapter is redrawn only when names,
        // counts or live leagues actually differ.
        val leagueJump = activity.leagueJump
        // Touch League Adapter Only When Values Change
        if (
            leagues != leagueJump.leagues ||
            badgeCounts != leagueJump.eventCounts ||
            leagueCompoundLive != leagueJump.liveLeagues
        ) {
            leagueJump.leagues = leagues
            leagueJump.eventCounts = badgeCounts
            leagueJump.liveLeagues = leagueCompoundLive
            leagueJump.adapter?.notifyDataSetChanged()
        }
        activity.renderSidebarButtons()

        if (
            activity.isHeroLayout() &&
            activity.currentTab == "Games" &&
            activity.preferences.compactScores &&
            next2.isNotEmpty()
        ) {
            // Compact scores show standings for the first event's league, built from its id, name
            // and sport.
            val compactDivision = next2.first()
            activity.refreshStandings(
                SportsLeague(compactDivision.leagueId, compactDivision.league, compactDivision.sport)
            )
        }
        // Adapters are kept only for rail ids still present; if rails exist but none has an id the
        // map is left as is, and it is cleared only when there are no rows at all.
        val keys = resolvedLive.filterIsInstance<SportsRail>().mapNotNullTo(HashSet()) { it.id }
        when {
            keys.isNotEmpty() -> activity.adapters.keys.retainAll(keys)
            resolvedLive.isEmpty() -> activity.adapters.clear()
        }
        val isMyTeams = activity.currentTab == "My Teams"
        // The loading overlay needs an active load, no rows, no visible panel and a tab other than
        // My Teams.
        val showLoad = activity.feedLoadingOverlay != null &&
            listLoading &&
            resolvedLive.isEmpty() &&
            activity.panelScroll.visibility != View.VISIBLE &&
            !isMyTeams
        activity.feedLoadingOverlay?.visibility = if (showLoad) View.VISIBLE else View.GONE
        // The empty pane appears only for For You with nothing loading, busy or pending, no rows,
        // no visible panel and a tab other than My Teams.
        val showEmpty = activity.forYouEmptyPane != null &&
            personalised &&
            !listLoading &&
            !activity.isBusy &&
            activity.pendingSelection == null &&
            resolvedLive.isEmpty() &&
            activity.panelScroll.visibility != View.VISIBLE &&
            !isMyTeams
        if (showEmpty) {
            val personalisedUser = activity.preferences.hasPersonalisedInterests()
            activity.forYouEmptyTitle.text =
                if (personalisedUser) "No For You matches on this day" else "Personalise your For You feed"
            activity.forYouEmptyBody.text =
                if (personalisedUser) "None of your followed teams, competitions, or sports have fixtures or highlights scheduled for this view."
                else "Follow your favourite teams, competitions, or whole sports to build your personal home screen."
        }
        activity.forYouEmptyPane?.visibility = if (showEmpty) View.VISIBLE else View.GONE
        // The list shows only when no other pane (panel, My Teams, overlay or empty pane) takes
        // its place.
        activity.list.visibility = if (
            activity.panelScroll.visibility !=
            View.VISIBLE && !isMyTeams && !showLoad && !showEmpty
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // pending is the focused row's key and its pixel offset below the list's top padding; for
        // example, a row top at 140 with padding 20 gives 120. It is only captured when the row
        // keys change.
        val pending = if (userInList) {
            // Keep the focused row at the same offset when the rows change; rows are compared by key.
            val preserveKey = activity.adapter.currentList.map(SportsHubActivity::describeKey) !=
                resolvedLive.map(SportsHubActivity::describeKey)
            if (preserveKey) {
                val anchor = activity.list.findFocus()
                    ?.let(activity.list::findContainingViewHolder)
                anchor?.let {
                    val items = activity.adapter.currentList
                    items.getOrNull(anchor.bindingAdapterPosition)?.let { item ->
                        Pair(
                            SportsHubActivity.describeKey(item),
                            (activity.list.layoutManager as LinearLayoutManager)
                                .getDecoratedTop(anchor.itemView) - activity.list.paddingTop
                        )
                    }
                }
            } else {
                null
            }
        } else {
            null
        }
        // The callback runs after the new list is applied, then scrolls the same key back to its
        // old offset; if that key is gone no scroll happens.
        activity.adapter.submitList(resolvedLive) {
            pending?.let { (key, offset) ->
                val index = activity.adapter.currentList.indexOfFirst {
                    SportsHubActivity.describeKey(it) == key
                }
                if (index >= 0) {
                    (activity.list.layoutManager as LinearLayoutManager)
                        .scrollToPositionWithOffset(index, offset)
                }
            }
            if (!userInList) {
                activity.setInitialFocus()
            }
        }

        // Empty when there is no feed timestamp; the time uses the device default zone, not the
        // guide zone.
        val updatedAt = activity.feedTimestamp?.let { timestamp ->
            "Updated " + activity.formatDateIn(
                "HH:mm",
                Date(timestamp.toLong()),
                TimeZone.getDefault()
            )
        }.orEmpty()
        val guideLive = activity.sportsProvider as? SportsDbPrimaryProvider
        // Only SportsDbPrimaryProvider can report limited coverage; any other provider counts as
        // false.
        val coverageLimited = guideLive?.coverageLimited(
            SportsText.utcDays(activity.currentDay, activity.preferences.timeZone),
            activity.selectedSport,
            activity.selectedLeague?.id,
        ) == true
        // The first matching branch wins: limited coverage, then a pending selection, then
        // loading, then the empty cases, then the normal count line.
        var summary = when {
            coverageLimited ->
                "Daily source coverage is limited. Choose a sport or league to narrow the list."
            activity.pendingSelection != null ->
                (
                    if (activity.events.isNotEmpty()) "Showing previous data. " else ""
                    ) + activity.pendingSelection
            listLoading && next2.isEmpty() ->
                "Loading saved schedule and current matches..."
            next2.isEmpty() -> when {
                activity.mode == "My teams" -> if (activity.preferences.followedTeamIds()
                    .isEmpty()
                ) {
                    "Follow a team from an event to see its upcoming matches here."
                } else {
                    "No upcoming fixtures returned for your followed teams. Coverage depends on the sports feed."
                }
                personalised -> "No For You events match your followed teams, competitions, or sports."
                !activity.sportsProvider.supportsLiveScores -> "Limited free feed returned no matching events. This is not a complete schedule. Try a league or another date."
                else -> "No matching events were returned. Check your league selection or refresh the feed."
            }
            else -> "${next2.size} events  ·  $updatedAt  ·  ${guideZone.id}" +
                if (activity.isTeamsFilterActive()) "  ·  " + activity.sportFilter else ""
        }
        // min keeps the reported number within the fixture count; for example, filterIndex 20 with
        // 35 fixtures reads "first 20 of 35", and filterIndex 50 reads "first 35 of 35".
        if (activity.currentTab == "Games" && (activity.isRefreshing || activity.gamesFilter == "Replays")) {
            summary += "  ·  Guide check limited to first ${
                listOf(activity.filterIndex, next.size).min()
            } of ${next.size} fixtures; check more below"
        }
        if (!discoveryMode) summary += "  ·  Free listings and highlights"
        if (!activity.sportsProvider.supportsLiveScores && activity.mode != "Live scores") {
            summary += "  ·  Free API: limited coverage" +
                if (activity.isTeamsFilterActive()) "; some fixtures may be omitted" else ""
        }
        activity.status.text = summary
        // Hidden only with full access, no coverage limit, no pending selection, and either events
        // or the empty pane; without full access the status line always shows.
        activity.status.visibility = if (
            !coverageLimited &&
            activity.pendingSelection == null &&
            (next2.isNotEmpty() || showEmpty) &&
            discoveryMode
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Stateless helpers; every cache they use is passed in by the caller.
     */
    companion object {
        /**
         * Phase 1: drops hidden leagues and sports, applies the search text and, for For You,
         * keeps only followed events.
         */
        private fun applyGuideAndFilter(
            events: List<SportsEvent>,
            activity: SportsHubActivity,
            todayKeyLocal: String,
            guideZone: TimeZone,
            personalised: Boolean,
            hiddenLeagueIds: Set<String>,
            hiddenSports: Set<String>,
            filterText: String,
            following: SportsPreferences.Following,
            followedLeagueIds: Set<String>,
            followedSports: Set<String>,
            isFollowedByKey: HashMap<String, Boolean>,
            isLeaguePinnedByKey: HashMap<String, Boolean>,
            isPastByKey: HashMap<String, Boolean>,
            nowSeconds: Long,
            playableDaysByKey: HashMap<String, Set<String>?>,
        ): List<SportsEvent> =
            events
                .filter { !personalised || it.leagueId !in hiddenLeagueIds }
                .filter { !personalised || it.sport !in hiddenSports }
                .filter { filterText.isEmpty() || SportsText.normalise("${it.title} ${it.league} ${it.home} ${it.away}").contains(filterText) }
                .filter { event ->
                    !personalised || isFollowedEvent(
                        following = following,
                        followedLeagueIds = followedLeagueIds,
                        followedSports = followedSports,
                        userFollowVerdictPerEventKey = isFollowedByKey,
                        event2 = event
                    )
                }

        /** Cached [SportsPreferences.Following.follows] per event key. */
        fun isFollowed(
            userFollowVerdictPerEventKey: HashMap<String, Boolean>,
            following: SportsPreferences.Following,
            e: SportsEvent,
        ): Boolean {
            // getOrPut stores false verdicts too, so follows runs once per key within a map's
            // lifetime.
            val k = e.key
            return userFollowVerdictPerEventKey.getOrPut(k) { following.follows(e) }
        }

        /** Cached [SportsText.isPast] per event key. */
        fun isPastCached(
            isPastByKey: HashMap<String, Boolean>,
            nowSeconds: Long,
            guideZone: TimeZone,
            event: SportsEvent,
        ): Boolean = isPastByKey.getOrPut(event.key) { SportsText.isPast(event, nowSeconds, guideZone) }

        /** Sorts For You events only when personalised and discovery mode are both on. */
        fun sortForYou(
            personalised: Boolean,
            discoveryMode: Boolean,
            channelMatchedByKey: Set<String>,
            following: SportsPreferences.Following,
            followedLeagueIds: Set<String>,
            list: List<SportsEvent>,
        ): List<SportsEvent> {
            // Lists of zero or one event, or any call without both flags, are returned unchanged.
            if (personalised && discoveryMode && list.size > 1) {
                val comparator = SortComparator(
                    29,
                    OrderComparator(
                        OrderComparator(
                            SportsOrderComparator(
                                1,
                                channelMatchedByKey
                            ), 8, following
                        ),
                        9, followedLeagueIds
                    )
                )
                // sortedWith returns a new sorted list and leaves the input as it was.
                return list.sortedWith { a, b -> comparator.compare(a, b) }
            }
            return list
        }

        fun isFollowedEvent(
            following: SportsPreferences.Following,
            followedLeagueIds: Set<String>,
            followedSports: Set<String>,
            userFollowVerdictPerEventKey: HashMap<String, Boolean>,
            event2: SportsEvent,
        ): Boolean {
            val k = event2.key
            // Only the team verdict is cached; the league and sport checks run on every call, and
            // an empty leagueId never counts as followed.
            return userFollowVerdictPerEventKey.getOrPut(k) { following.followsTeam(event2) } ||
                (event2.leagueId.isNotEmpty() && (event2.leagueId in following.leagues || event2.leagueId in followedLeagueIds)) ||
                followedSports.any { SportsText.sameSport(it, event2.sport) }
        }

        fun hasWatchableOption(
            watchOptionsByKey: HashMap<String, List<SportsWatchOption>>,
            event: SportsEvent,
            activity: SportsHubActivity,
        ): Boolean {
            // A cached channel makes the event watchable without building its watch options.
            if (activity.channelCache.containsKey(event.key)) return true
            val options = watchOptionsForEvent(watchOptionsByKey, event, activity)
            return options.any {
                // Historical Replays Do Not Count As Live Or Upcoming Availability By Themselves
                !it.lastKnown &&
                    it.kind != SportsWatchKind.POSSIBLE_BROADCASTER
            }
        }

        /**
         * Options are built once per event key, for the day label of that event, and then reused
         * by every later check in the same run.
         */
        private fun watchOptionsForEvent(
            watchOptionsByKey: HashMap<String, List<SportsWatchOption>>,
            event: SportsEvent,
            activity: SportsHubActivity,
        ): List<SportsWatchOption> = watchOptionsByKey.getOrPut(event.key) { activity.buildWatchOptions(event, activity.dayLabelFor(event)) }
    }
}
