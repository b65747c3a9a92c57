/*
 * Runs one logo search for the logo picker dialog and pushes its results into shared references
 * and views. After an optional delay, it shows a status line and runs a ProgrammeSearch on the IO
 * dispatcher, falling back to an empty result if the search throws. If the dialog or activity has
 * gone away meanwhile, it stops. Otherwise it stores candidates and groups in the shared
 * references, clears a folder choice that is no longer offered, refreshes the header and list,
 * writes a summary status and may queue focus on the first result.
 */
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
import androidx.appcompat.app.AppCompatActivity
import tv.mitalin.iptv.data.ExternalLogoCandidate
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.ProgrammeSearch
import tv.mitalin.iptv.data.SearchResult

suspend fun runLogoSearch(
    delayMs: Long,
    statusView: TextView,
    refresh: Boolean,
    activity: AppCompatActivity,
    sources: List<ExternalLogoSource>,
    cacheDir: String,
    providerId: String,
    searchQueryRef: Ref.ObjectRef<String?>,
    selectedGroupRef: Ref.ObjectRef<String?>,
    dialog: Dialog,
    candidatesRef: Ref.ObjectRef<List<ExternalLogoCandidate>>,
    groupsRef: Ref.ObjectRef<List<String>>,
    adapter: ChannelAdapter,
    focusResults: Boolean,
    focusHandled: Ref.BooleanRef,
    recyclerView: RecyclerView,
    subtitleView: TextView,
    filterLabel: TextView,
    groupContainer: LinearLayout,
) {
    if (delayMs > 0) {
        // delay is cancellable, so a search cancelled during the wait never changes the status
        // line.
        delay(delayMs)
    }
    statusView.text = if (refresh) "Refreshing logo sources\u2026" else "Searching logo sources\u2026"
    
    val result = try {
        withContext(Dispatchers.IO) {
            ProgrammeSearch(
                channelId = searchQueryRef.element,
                channels = sources,
                context = activity,
                searchText = cacheDir,
                category = providerId,
                language = selectedGroupRef.element,
                includeAll = refresh,
            )(this)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends. Any other exception becomes an
        // empty result that reports zero indexed sources and lists every source as failed.
        throw e
    } catch (t: Exception) {
        SearchResult(emptyList<ExternalLogoCandidate>(), emptyList<String>(), 0, sources.map { it.name })
    }

    // The search can outlast the dialog, so nothing is written to its views after dismissal or
    // after the activity finishes.
    if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return

    @Suppress("UNCHECKED_CAST")
    val candidates = result.candidates as List<ExternalLogoCandidate>
    candidatesRef.element = candidates
    @Suppress("UNCHECKED_CAST")
    val availableGroups = result.availableGroups as List<String>
    groupsRef.element = availableGroups
    // Drop the selected folder when it is no longer offered
    val selectedGroup = selectedGroupRef.element
    // The match ignores case, so a selected folder "Sports" is kept while "sports" is still
    // offered.
    if (selectedGroup != null && availableGroups.none { it.equals(selectedGroup, ignoreCase = true) }) {
        selectedGroupRef.element = null
    }

    LogoDialogs.updateHeader(
        searchQueryRef,
        subtitleView,
        sources,
        filterLabel,
        groupsRef,
        selectedGroupRef,
        groupContainer,
    )
    // The whole list is refreshed because the candidate list was replaced in full.
    adapter.notifyDataSetChanged()
    val failedSources = result.failedSources as List<*>
    val failedTag = if (failedSources.isNotEmpty()) {
        " · Failed: ${failedSources.joinToString(", ")}"
    } else {
        ""
    }
    statusView.text = when {
        // Zero indexed sources is checked before an empty candidate list, so the fallback result
        // from a failed search shows the connection message.
        result.indexedSourceCount == 0 ->
            "Could not load logo source index. Check the URL or connection and tap Refresh."
        candidates.isEmpty() ->
            "No matching logos found${selectedGroupRef.element?.let { " in $it" } ?: ""}. Try clearing search or changing folder." + failedTag
        else ->
            "Showing ${candidates.size} matching logo${if (candidates.size != 1) "s" else ""}" + failedTag
    }
    // focusHandled is only read here, and focus is queued only when there is a result to receive
    // it. The runnable is posted so it runs after the list refresh.
    if (focusResults && !focusHandled.element && candidates.isNotEmpty()) {
        recyclerView.post(FocusFirstRunnable(dialog, recyclerView, 1))
    }
}
