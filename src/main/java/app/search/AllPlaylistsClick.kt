/*
 * Handles a tap on the "All Playlists" chip. When a single playlist was selected, it clears that
 * selection, rebuilds the chip row and reruns the debounced search. All screen state lives in
 * shared Ref boxes, so the writes made here are seen by PlaylistChipsLoader and
 * SearchActivity.runDebouncedSearch. The order matters: the selection is cleared first because
 * both the chip rebuild and the search read selectedPlaylistId.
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
 * Keeps every piece of search-screen state so it can be forwarded unchanged. Each Ref field is the
 * same box the loader and other listeners hold, so a write through one is visible to all.
 */
class AllPlaylistsClick(
    private val density: Float,
    private val groupAdapter: SearchResultsAdapter,
    private val chipContainer: LinearLayout,
    private val listContainer: LinearLayout,
    private val emptyLabel: TextView,
    private val rvGroups: RecyclerView,
    private val allPlaylists: List<PlaylistEntity>,
    private val isSearching: Ref.BooleanRef,
    private val contentHasLoadedOnce: Ref.BooleanRef,
    private val epgSearchRefreshPending: Ref.BooleanRef,
    private val groupDateFilter: Ref.IntRef,
    private val groupTimeFilter: Ref.IntRef,
    private val groupRangeFilter: Ref.IntRef,
    private val hidePastProgrammesTonight: Ref.IntRef,
    private val selectedPlaylistId: Ref.ObjectRef<Any?>,
    private val groupQueryState: Ref.ObjectRef<Any?>,
    private val channelQueryState: Ref.ObjectRef<Any?>,
    private val programmeQueryState: Ref.ObjectRef<Any?>,
    private val epgRefreshQueryState: Ref.ObjectRef<Any?>,
    private val unifiedQueryState: Ref.ObjectRef<Any?>,
    private val unifiedChannelRowsState: Ref.ObjectRef<Any?>,
    private val repository: ProfileRepository,
    private val database: AppDatabase,
    private val activity: SearchActivity,
    private val SearchActivity2: SearchActivity
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A null selection already means "All Playlists", so tapping the active chip does nothing.
        // This skips a needless chip rebuild and search.
        if (selectedPlaylistId.element == null) {
            return
        }
        // Must be set before the rebuild so that the loader styles this chip as active and every
        // playlist chip as inactive.
        selectedPlaylistId.element = null
        // The rebuild removes all chips, including the view that was tapped. It recreates them
        // with fresh listeners that share the same Ref state.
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
        // Runs only after the chips are rebuilt and reads the now-null selection from the shared
        // Ref.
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
