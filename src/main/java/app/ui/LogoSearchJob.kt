package app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.ProgrammeSearch
import tv.mitalin.iptv.data.SearchResult

/**
 * Runs one logo search and fills the dialog from it. Candidates, groups and the selected folder
 * are written back through the Ref holders so the dialog's other handlers read the latest values.
 */
suspend fun runLogoSearch(
    delayMs: Long,
    statusView: TextView,
    refresh: Boolean,
    activity: j.k,
    sources: List<ExternalLogoSource>,
    cacheDir: String,
    providerId: String,
    searchQueryRef: Ref.ObjectRef<String>,
    selectedGroupRef: Ref.ObjectRef<String?>,
    dialog: Dialog,
    candidatesRef: Ref.ObjectRef<List<*>>,
    groupsRef: Ref.ObjectRef<List<String>>,
    adapter: LogoAdapter,
    focusResults: Boolean,
    focusHandled: Ref.BooleanRef,
    recyclerView: RecyclerView,
    subtitleView: TextView,
    filterLabel: TextView,
    groupContainer: LinearLayout,
) {
    // The delay is a suspension point, so a search cancelled during the wait stops here, before
    // the status text changes.
    if (delayMs > 0) {
        delay(delayMs)
    }
    statusView.text = if (refresh) "Refreshing logo sources\u2026" else "Searching logo sources\u2026"
    
    val result = try {
        withContext(Dispatchers.IO) {
            ProgrammeSearch.search(
                searchQuery = searchQueryRef.element,
                sources = sources,
                context = activity,
                providerId = providerId,
                cacheDir = cacheDir,
                group = selectedGroupRef.element,
                forceRefresh = refresh,
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling a superseded search is not turned into an empty result by
        // the catch below.
        throw e
    } catch (t: Exception) {
        // Any other failure becomes an empty result that lists every source as failed. Its indexed
        // count of 0 selects the "Could not load" message.
        SearchResult(emptyList(), emptyList(), 0, sources.map { it.name })
    }

    // The search can finish after the dialog closed or the activity went away, so no views are
    // touched then.
    if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return

    val candidates = result.candidates
    candidatesRef.element = candidates
    val availableGroups = result.availableGroups
    groupsRef.element = availableGroups
    // Drop the selected folder when it is no longer offered
    val selectedGroup = selectedGroupRef.element
    // Folder names are compared ignoring case.
    if (selectedGroup != null && availableGroups.none { it.equals(selectedGroup, ignoreCase = true) }) {
        selectedGroupRef.element = null
    }

    LogoDialogs.renderGroupFilters(
        searchQueryRef,
        subtitleView,
        sources,
        filterLabel,
        groupsRef,
        selectedGroupRef,
        groupContainer,
    )
    adapter.notifyDataSetChanged()
    val failedTag = if (result.failedSources.isNotEmpty()) {
        " · Failed: ${result.failedSources.joinToString(", ")}"
    } else {
        ""
    }
    statusView.text = when {
        // The index failure is checked first, so a failed load is not reported as "no matching
        // logos".
        result.indexedSourceCount == 0 ->
            "Could not load logo source index. Check the URL or connection and tap Refresh."
        candidates.isEmpty() ->
            "No matching logos found${selectedGroupRef.element?.let { " in $it" } ?: ""}. Try clearing search or changing folder." + failedTag
        else ->
            "Showing ${candidates.size} matching logo${if (candidates.size != 1) "s" else ""}" + failedTag
    }
    // Focus moves to the results only when it was asked for, has not been handled yet and there is
    // a row to focus. It is posted so it runs after the current UI pass.
    if (focusResults && !focusHandled.element && candidates.isNotEmpty()) {
        recyclerView.post(ViewFocusTask(dialog, recyclerView, 1))
    }
}
