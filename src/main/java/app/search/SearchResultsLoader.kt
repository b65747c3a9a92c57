/*
 * Turns search results into a flat list of adapter rows and publishes them on the search screen.
 * loadSearchResults copies the shared Ref holders, builds rows through buildResultRows on
 * Dispatchers.Default, then back on the caller's context updates the chip counts, adapter, scroll
 * position and status text. buildResultRows emits the groups, channels, programmes and catch-up
 * sections in that fixed order and hands each programme list to appendProgrammeRows, which splits
 * it into day headers. The closure left in rebuildRef rebuilds rows from the same copied lists
 * using the collapsed-day set current when it runs.
 */
package app.search

import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.EpgSearchProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * A section's header is added only when its list is non-empty; the single exception is the
 * zero-count Programmes header added while the programme search is still loading.
 */
private fun buildResultRows(
    filteredGroups: List<MatchedGroup>,
    allPlaylistIds: List<*>,
    filteredChannels: List<Channel>,
    playlistLabels: Map<Long, PlaylistEntity>,
    allProgrammes: List<Pair<Channel, EpgSearchProgramme>>,
    moreProgrammes: Boolean,
    isProgListLoading: Boolean,
    isSearching: Boolean,
    category: SearchCategory,
    activity: SearchActivity,
    catchupProgrammes: List<Pair<Channel, EpgSearchProgramme>>,
    moreCatchup: Boolean,
    hiddenDays: Set<SearchDayKey>,
): ArrayList<ListEntry> {
    val result = ArrayList<ListEntry>()
    // New formatter instances are made on each call, so the background build and any later rebuild
    // never share SimpleDateFormat state.
    val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val titleFmt = SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault())
    val now = System.currentTimeMillis()
    val todayLabel = dayFmt.format(Date(now))
    // These strings are built once per build from fixed 24-hour steps either side of now and are
    // passed unchanged to every formatDayLabel call.
    val tomorrowLabel = dayFmt.format(Date(now + 86400000L))
    val yesterdayLabel = dayFmt.format(Date(now - 86400000L))

    if (filteredGroups.isNotEmpty()) {
        result.add(SectionHeaderItem("Channel Groups", filteredGroups.size, false))
        // Source names on group rows are enabled only when more than one playlist id is known.
        val hasMultipleSources = allPlaylistIds.size > 1
        filteredGroups.forEach { group ->
            result.add(GroupItem(group, hasMultipleSources))
        }
    }

    if (filteredChannels.isNotEmpty()) {
        result.add(SectionHeaderItem("Channels", filteredChannels.size, false))
        filteredChannels.forEach { channel ->
            val label = playlistLabels[channel.playlistId]?.label
                ?: channel.sourceLabel.ifBlank { null }
            // The label comes from the playlist entity, else from a non-blank channel sourceLabel,
            // else null, and is then dropped entirely unless there is more than one playlist.
            val multiSource = label?.takeIf { allPlaylistIds.size > 1 }
            result.add(ChannelItem(channel, multiSource))
        }
    }

    if (allProgrammes.isNotEmpty()) {
        result.add(SectionHeaderItem("Programmes", allProgrammes.size, moreProgrammes))
        appendProgrammeRows(
            activity, dayFmt, titleFmt, todayLabel, tomorrowLabel, yesterdayLabel,
            hiddenDays, result, playlistLabels, allProgrammes, isCatchup = false
        )
    }
    // While programmes are still loading during a search, a placeholder row is added after any
    // programme rows and before Catch Up.
    if (isProgListLoading && isSearching) {
        if (allProgrammes.isEmpty() && category == SearchCategory.PROGRAMMES) {
            result.add(SectionHeaderItem("Programmes", 0, false))
        }
        result.add(FurtherAheadItem(SearchActivity.furtherAheadText(activity, allProgrammes.isNotEmpty())))
    }

    if (catchupProgrammes.isNotEmpty()) {
        result.add(SectionHeaderItem("Catch Up", catchupProgrammes.size, moreCatchup))
        appendProgrammeRows(
            activity, dayFmt, titleFmt, todayLabel, tomorrowLabel, yesterdayLabel,
            hiddenDays, result, playlistLabels, catchupProgrammes, isCatchup = true
        )
    }

    return result
}

// Groups consecutive programmes by day; rows of collapsed days are left out.
private fun appendProgrammeRows(
    activity: SearchActivity,
    dayFmt: SimpleDateFormat,
    titleFmt: SimpleDateFormat,
    todayLabel: String,
    tomorrowLabel: String,
    yesterdayLabel: String,
    hiddenDays: Set<SearchDayKey>,
    result: MutableList<ListEntry>,
    playlistLabels: Map<Long, PlaylistEntity>,
    programmes: List<Pair<Channel, EpgSearchProgramme>>,
    isCatchup: Boolean,
) {
    // i marks the start of a run and j ends up one past its last row; only neighbouring rows are
    // merged, so day labels A, A, B, A give headers A (2), B (1), A (1).
    var i = 0
    while (i < programmes.size) {
        val dayLabel = activity.formatDayLabel(
            programmes[i].second.startUnix, dayFmt, titleFmt, todayLabel, tomorrowLabel, yesterdayLabel
        )
        var count = 1
        var j = i + 1
        while (j < programmes.size) {
            if (activity.formatDayLabel(
                    programmes[j].second.startUnix, dayFmt, titleFmt, todayLabel, tomorrowLabel, yesterdayLabel
                ) == dayLabel
            ) {
                count++
                j++
            } else break
        }
        // isCatchup is part of the key, so collapsing a day in Programmes leaves the same day in
        // Catch Up expanded.
        val dayKey = SearchDayKey(isCatchup, dayLabel)
        val isDayHidden = dayKey in hiddenDays
        // The header is added even for a hidden day and carries the full run count.
        result.add(DayHeaderItem(dayLabel, count, isCatchup, isDayHidden))
        if (!isDayHidden) {
            for (k in i until j) {
                val (channel, prog) = programmes[k]
                val sourceLabel = playlistLabels[channel.playlistId]?.label
                    ?: channel.sourceLabel.ifBlank { null }
                result.add(ProgrammeItem(channel, sourceLabel, prog, isCatchup))
            }
        }
        // j is always at least i + 1, so the outer loop always advances and ends.
        i = j
    }
}

internal suspend fun loadSearchResults(
    groupsRef: Ref.ObjectRef<List<MatchedGroup>>,
    channelsRef: Ref.ObjectRef<List<Channel>>,
    programmesRef: Ref.ObjectRef<List<Pair<Channel, EpgSearchProgramme>>>,
    catchupRef: Ref.ObjectRef<List<Pair<Channel, EpgSearchProgramme>>>,
    moreProgrammesRef: Ref.BooleanRef,
    moreCatchupRef: Ref.BooleanRef,
    activity: SearchActivity,
    searchTimer: SearchTimer,
    allPlaylistIds: List<*>,
    playlistLabels: Map<Long, PlaylistEntity>,
    isSearching: Boolean,
    category: SearchCategory,
    rebuildRef: Ref.ObjectRef<(() -> Unit)?>,
    cacheKey: SearchCacheKey,
    groupCount: Ref.IntRef,
    groupsReady: Boolean,
    channelCount: Ref.IntRef,
    channelsReady: Boolean,
    programmesReady: Boolean,
    programmeCount: Ref.IntRef,
    programmesMore: Ref.BooleanRef,
    catchupReady: Boolean,
    catchupCount: Ref.IntRef,
    catchupMore: Ref.BooleanRef,
    adapter: SearchResultsAdapter,
    shownFilterRef: Ref.ObjectRef<SearchFilter?>,
    filter: SearchFilter,
    recyclerView: RecyclerView,
    statusView: TextView,
    queryLongEnough: Boolean,
    query: String,
    chipsRef: Ref.ObjectRef<*>,
    chipLabelsRef: Ref.ObjectRef<*>,
    chipRow: LinearLayout,
    hostActivity: SearchActivity,
    scale: Float,
    isProgListLoading: Boolean,
    searchComplete: Boolean,
) {
    // The lists and flags are read once here, so the background build and the rebuild closure keep
    // using these values even if the refs are later replaced; the counts and the found total below
    // read the refs again.
    val groups = groupsRef.element
    val channels = channelsRef.element
    val programmes = programmesRef.element
    val catchup = catchupRef.element
    val moreProgrammes = moreProgrammesRef.element
    val moreCatchup = moreCatchupRef.element
    // toSet takes a copy of the collapsed days at this moment for the background build.
    val hiddenDays = activity.collapsedDays.days.toSet()
    val rows = withContext(Dispatchers.Default) {
        buildResultRows(
            groups, allPlaylistIds, channels, playlistLabels, programmes, moreProgrammes,
            isProgListLoading, isSearching, category, activity, catchup, moreCatchup, hiddenDays
        )
    }
    // If the coroutine was cancelled during the background build, this throws before anything is
    // published, and before the try, so no publish time is recorded.
    coroutineContext.ensureActive()
    val t1 = SystemClock.elapsedRealtime()
    try {
        // Each call of the closure rebuilds synchronously on the calling thread, reading
        // collapsedDays afresh, so toggled days show up without a new search.
        rebuildRef.element = {
            adapter.setItems(
                buildResultRows(
                    groups, allPlaylistIds, channels, playlistLabels, programmes, moreProgrammes,
                    isProgListLoading, isSearching, category, activity, catchup, moreCatchup,
                    activity.collapsedDays.days.toSet()
                )
            )
        }
        // Sections whose search has not finished yet fall back to the cached results.
        val cached = activity.resultCache.getIfFresh(cacheKey)
        // A section counts its live result once it is ready, else the fresh cached result; with no
        // fresh cache the count is 0.
        groupCount.element = (if (groupsReady) groupsRef.element else cached?.groups).orEmpty().size
        channelCount.element = (if (channelsReady) channelsRef.element else cached?.channels).orEmpty().size
        programmeCount.element = (if (programmesReady) programmesRef.element else cached?.programmes).orEmpty().size
        // The more flag falls back to false when the section is not ready and there is no fresh
        // cache.
        programmesMore.element = if (programmesReady) moreProgrammesRef.element else cached?.moreProgrammes ?: false
        catchupCount.element = (if (catchupReady) catchupRef.element else cached?.catchupProgrammes).orEmpty().size
        catchupMore.element = if (catchupReady) moreCatchupRef.element else cached?.moreCatchup ?: false
        SearchActivity.updateFilterChips(
            chipsRef, groupCount, channelCount, programmeCount, programmesMore,
            catchupCount, catchupMore, chipLabelsRef, chipRow, hostActivity, activity, scale
        )
        adapter.setItems(rows)
        // The list scrolls to the top only when the shown filter changes, so refreshes under the
        // same filter keep their position.
        if (shownFilterRef.element != filter) {
            shownFilterRef.element = filter
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
        }
        val found = groupsRef.element.size + channelsRef.element.size +
            programmesRef.element.size + catchupRef.element.size
        // firstResultMs is set only once, at the first publish that has any result or follows a
        // finished search.
        if ((found > 0 || searchComplete) && searchTimer.firstResultMs == null) {
            searchTimer.firstResultMs = SystemClock.elapsedRealtime() - searchTimer.startMs
        }
        // The status line is hidden only when the search is complete and there is at least one
        // row.
        statusView.visibility = if (searchComplete && rows.isNotEmpty()) View.GONE else View.VISIBLE
        statusView.text = when {
            !searchComplete && found > 0 -> "Searching EPG\u2026 ($found found)"
            !searchComplete -> "Searching EPG\u2026"
            // The minimum-length hint appears only for the programme and catch-up categories; it
            // asks for 3 characters when longQueryRequired is set, otherwise 2.
            !queryLongEnough && (category == SearchCategory.PROGRAMMES || category == SearchCategory.CATCH_UP) ->
                "Enter at least " + (if (activity.longQueryRequired) 3 else 2) + " characters to search the guide"
            else -> "No " + category.label.lowercase(Locale.ROOT) + " found for \"" + query + "\""
        }
    } finally {
        val timings = searchTimer.timings
        // Publish time is added to any earlier total under "publish", even when the try body
        // throws.
        timings["publish"] = (timings["publish"] ?: 0L) + (SystemClock.elapsedRealtime() - t1)
    }
}
