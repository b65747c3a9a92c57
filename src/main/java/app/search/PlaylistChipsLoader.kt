/*
 * Builds and loads the row of playlist filter chips on the search screen. loadPlaylistChips reads
 * the visible playlists off the main thread. It shows and fills the chip row only when there are
 * at least two, then starts search-index and EPG preparation. populatePlaylistChips is also called
 * again by each chip's click listener after the selection changes. It always rebuilds the row from
 * scratch, so chip styling follows selectedPlaylistId. Every listener receives the same Ref boxes,
 * so selection and query state are shared across rebuilds.
 */
package app.search

import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Stateless: everything it touches is passed in, so repeated calls only rebuild views.
 */
object PlaylistChipsLoader {

    // Rebuilds the "All Playlists" chip plus one chip per playlist.
    fun populatePlaylistChips(
        density: Float,
        groupAdapter: SearchResultsAdapter,
        chipContainer: LinearLayout,
        listContainer: LinearLayout,
        emptyLabel: TextView,
        rvGroups: RecyclerView,
        allPlaylists: List<PlaylistEntity>,
        isSearching: Ref.BooleanRef,
        contentHasLoadedOnce: Ref.BooleanRef,
        epgSearchRefreshPending: Ref.BooleanRef,
        groupDateFilter: Ref.IntRef,
        groupTimeFilter: Ref.IntRef,
        groupRangeFilter: Ref.IntRef,
        hidePastProgrammesTonight: Ref.IntRef,
        selectedPlaylistId: Ref.ObjectRef<Any?>,
        groupQueryState: Ref.ObjectRef<Any?>,
        channelQueryState: Ref.ObjectRef<Any?>,
        programmeQueryState: Ref.ObjectRef<Any?>,
        epgRefreshQueryState: Ref.ObjectRef<Any?>,
        unifiedQueryState: Ref.ObjectRef<Any?>,
        unifiedChannelRowsState: Ref.ObjectRef<Any?>,
        repository: ProfileRepository,
        database: AppDatabase,
        activity: SearchActivity,
        SearchActivity2: SearchActivity
    ) {
        // Clearing first keeps repeated calls from appending duplicate chips.
        chipContainer.removeAllViews()
        val allChip = TextView(activity).apply {
            text = "All Playlists"
            textSize = 12.5f
            // Converts dp to pixels and truncates. At density 2.0 this gives 28 and 14 px; at 1.5
            // it gives 21 and 10, since 10.5 becomes 10.
            val h = (14 * density).toInt(); val v = (7 * density).toInt()
            setPadding(h, v, h, v)
            // "All Playlists" is active exactly when no playlist id is selected.
            SearchActivity.styleFilterChip(SearchActivity2, density, this, selectedPlaylistId.element == null)
            // This listener clears the selection and calls this method again.
            setOnClickListener(AllPlaylistsClick(density, groupAdapter, chipContainer, listContainer, emptyLabel, rvGroups, allPlaylists, isSearching, contentHasLoadedOnce, epgSearchRefreshPending, groupDateFilter, groupTimeFilter, groupRangeFilter, hidePastProgrammesTonight, selectedPlaylistId, groupQueryState, channelQueryState, programmeQueryState, epgRefreshQueryState, unifiedQueryState, unifiedChannelRowsState, repository, database, activity, SearchActivity2))
        }
        // Every chip, including the last one, gets an 8 dp end margin inside the horizontal row.
        chipContainer.addView(allChip, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { marginEnd = (8 * density).toInt() })

        // Chips follow the order of allPlaylists.
        for (pl in allPlaylists) {
            // The selection is stored as a Long, so a chip is active when its id equals it. At
            // most one chip matches unless ids repeat.
            val isActive = (selectedPlaylistId.element as Long?) == pl.id
            val chip = TextView(activity).apply {
                text = pl.label; textSize = 12.5f
                val h2 = (14 * density).toInt(); val v2 = (7 * density).toInt()
                setPadding(h2, v2, h2, v2)
                SearchActivity.styleFilterChip(SearchActivity2, density, this, isActive)
                // Each listener captures its own playlist pl but the shared Ref boxes. A tap
                // stores pl.id and rebuilds this row.
                setOnClickListener(PlaylistChipClick(selectedPlaylistId, pl, chipContainer, activity, allPlaylists, groupQueryState, channelQueryState, programmeQueryState, SearchActivity2, epgRefreshQueryState, groupDateFilter, groupTimeFilter, groupRangeFilter, hidePastProgrammesTonight, isSearching, contentHasLoadedOnce, groupAdapter, unifiedQueryState, unifiedChannelRowsState, emptyLabel, epgSearchRefreshPending, listContainer, density, repository, database, rvGroups))
            }
            chipContainer.addView(chip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = (8 * density).toInt() })
        }
    }

    // Loads the visible playlists, shows the chip row when there is more than one, then prepares search.
    suspend fun loadPlaylistChips(
        chipScroll: HorizontalScrollView,
        SearchActivity2: SearchActivity,
        epgSearchRefreshPending: Ref.BooleanRef,
        channelQueryState: Ref.ObjectRef<Any?>,
        emptyLabel: TextView,
        repository: ProfileRepository,
        database: AppDatabase,
        chipContainer: LinearLayout,
        activity: SearchActivity,
        selectedPlaylistId: Ref.ObjectRef<Any?>,
        density: Float,
        groupQueryState: Ref.ObjectRef<Any?>,
        programmeQueryState: Ref.ObjectRef<Any?>,
        epgRefreshQueryState: Ref.ObjectRef<Any?>,
        groupDateFilter: Ref.IntRef,
        groupTimeFilter: Ref.IntRef,
        groupRangeFilter: Ref.IntRef,
        hidePastProgrammesTonight: Ref.IntRef,
        isSearching: Ref.BooleanRef,
        contentHasLoadedOnce: Ref.BooleanRef,
        groupAdapter: SearchResultsAdapter,
        unifiedQueryState: Ref.ObjectRef<Any?>,
        unifiedChannelRowsState: Ref.ObjectRef<Any?>,
        listContainer: LinearLayout,
        rvGroups: RecyclerView
    ) {
        // The database read runs on the IO dispatcher. The repository narrows the active playlists
        // to the visible ones, and the result returns to the caller's context for the view work
        // below.
        val allPlaylists = withContext(Dispatchers.IO) {
            repository.getVisiblePlaylists(database.playlistDao().getActivePlaylists())
        }
        // With zero or one playlist, filtering adds nothing. The chip row keeps its current
        // visibility and no chips are built, but the search preparation below still runs.
        if (allPlaylists.size > 1) {
            chipScroll.visibility = View.VISIBLE
            populatePlaylistChips(density, groupAdapter, chipContainer, listContainer, emptyLabel, rvGroups, allPlaylists, isSearching, contentHasLoadedOnce, epgSearchRefreshPending, groupDateFilter, groupTimeFilter, groupRangeFilter, hidePastProgrammesTonight, selectedPlaylistId, groupQueryState, channelQueryState, programmeQueryState, epgRefreshQueryState, unifiedQueryState, unifiedChannelRowsState, repository, database, activity, SearchActivity2)
        }
        // Index loading and FTS setup are started whether or not chips were shown.
        SearchActivity.loadSearchIndex(SearchActivity2)
        EpgSearchQueries.ensureFtsIndexAsync(SearchActivity2)
        // Launched on searchScope without being joined, so this method does not wait for the EPG
        // guide state.
        SearchActivity.searchScope.launch {
            SearchActivity.awaitEpgGuideState(database, SearchActivity2)
        }
        // Cleared here, after the EPG preparation above has been started.
        epgSearchRefreshPending.element = false
        // An empty or whitespace-only query gets the hint text. Otherwise the label is left
        // untouched for the search results.
        if ((channelQueryState.element as CharSequence).isBlank()) {
            emptyLabel.text = "Type above to search groups, channels & programmes"
        }
    }
}
