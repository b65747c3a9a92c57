/*
 * Handles a tap on one playlist's chip. It makes that playlist the selected one, rebuilds the chip
 * row so that only this chip is styled active, and reruns the debounced search. State is shared
 * through Ref boxes held by the loader and the other chip listeners. The selection is written
 * before the rebuild and the search, since both read it.
 */
package app.search

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * One instance is built per playlist chip. It captures that chip's playlist, while the Ref fields
 * are shared by every chip on the row.
 */
class PlaylistChipClick(
    private val selectedPlaylistId: Ref.ObjectRef<Any?>,
    private val playlist: PlaylistEntity,
    private val chipContainer: LinearLayout,
    private val activity: SearchActivity,
    private val allPlaylists: List<PlaylistEntity>,
    private val groupQueryState: Ref.ObjectRef<Any?>,
    private val channelQueryState: Ref.ObjectRef<Any?>,
    private val programmeQueryState: Ref.ObjectRef<Any?>,
    private val SearchActivity2: SearchActivity,
    private val epgRefreshQueryState: Ref.ObjectRef<Any?>,
    private val groupDateFilter: Ref.IntRef,
    private val groupTimeFilter: Ref.IntRef,
    private val groupRangeFilter: Ref.IntRef,
    private val hidePastProgrammesTonight: Ref.IntRef,
    private val isSearching: Ref.BooleanRef,
    private val contentHasLoadedOnce: Ref.BooleanRef,
    private val groupAdapter: SearchResultsAdapter,
    private val unifiedQueryState: Ref.ObjectRef<Any?>,
    private val unifiedChannelRowsState: Ref.ObjectRef<Any?>,
    private val emptyLabel: TextView,
    private val epgSearchRefreshPending: Ref.BooleanRef,
    private val listContainer: LinearLayout,
    private val density: Float,
    private val repository: ProfileRepository,
    private val database: AppDatabase,
    private val rvGroups: RecyclerView
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // selectedPlaylistId holds either null or a Long playlist id. For example, with selection
        // 5, tapping chip 5 returns at once and tapping chip 7 carries on. A null selection ("All
        // Playlists") differs from any non-null id, so the tap proceeds.
        if ((selectedPlaylistId.element as Long?) == playlist.id) {
            return
        }
        // Written before the rebuild so that populatePlaylistChips marks this chip active and the
        // "All Playlists" chip inactive.
        selectedPlaylistId.element = playlist.id
        // Clears and recreates every chip, including the tapped one. The old listener's view
        // leaves the layout.
        PlaylistChipsLoader.populatePlaylistChips(
            density = density,
            groupAdapter = groupAdapter,
            chipContainer = chipContainer,
            listContainer = listContainer,
            emptyLabel = emptyLabel,
            rvGroups = rvGroups,
            allPlaylists = allPlaylists,
            isSearching = isSearching,
            contentHasLoadedOnce = contentHasLoadedOnce,
            epgSearchRefreshPending = epgSearchRefreshPending,
            groupDateFilter = groupDateFilter,
            groupTimeFilter = groupTimeFilter,
            groupRangeFilter = groupRangeFilter,
            hidePastProgrammesTonight = hidePastProgrammesTonight,
            selectedPlaylistId = selectedPlaylistId,
            groupQueryState = groupQueryState,
            channelQueryState = channelQueryState,
            programmeQueryState = programmeQueryState,
            epgRefreshQueryState = epgRefreshQueryState,
            unifiedQueryState = unifiedQueryState,
            unifiedChannelRowsState = unifiedChannelRowsState,
            repository = repository,
            database = database,
            activity = activity,
            SearchActivity2 = SearchActivity2
        )
        // Reads the new selection from the shared Ref, so it must run after the assignment above.
        SearchActivity.runDebouncedSearch(
            groupQueryState,
            channelQueryState,
            selectedPlaylistId,
            programmeQueryState,
            SearchActivity2,
            epgRefreshQueryState,
            groupDateFilter,
            groupTimeFilter,
            groupRangeFilter,
            hidePastProgrammesTonight,
            isSearching,
            contentHasLoadedOnce,
            groupAdapter,
            unifiedQueryState,
            unifiedChannelRowsState,
            emptyLabel,
            epgSearchRefreshPending,
            listContainer,
            activity,
            density,
            repository,
            database,
            rvGroups,
            false
        )
    }
}
