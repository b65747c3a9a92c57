/*
 * Drives a team search field through shared Ref holders. Each edit stores the query, cancels the
 * pending search job and rebuilds the view through reloadSportsData. When suggestionsRef holds
 * "Teams" and the trimmed query has at least two characters, a coroutine on the activity's
 * lifecycle scope waits, queries the sports provider and, if the results still apply, stores them
 * and rebuilds again. The same Ref objects go to every reloadSportsData call, so each call
 * receives the watcher's latest writes.
 */
package app.sports.hub

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SearchTextWatcher(
    private val queryRef: Ref.ObjectRef<String>,
    private val jobRef: Ref.ObjectRef<Job?>,
    private val suggestionsRef: Ref.ObjectRef<*>,
    private val activity: SportsHubActivity,
    private val resultsRef: kotlin.jvm.internal.Ref.IntRef,
    private val pendingRef: Ref.ObjectRef<*>,
    private val stateRef: Ref.ObjectRef<*>,
    private val countRef: Ref.ObjectRef<List<SportsTeam>>,
    private val statusView: TextView,
    private val countView: TextView,
    private val resultsLayout: LinearLayout,
    private val selectedRef: Ref.ObjectRef<*>,
    private val searchBox: EditText,
    private val emptyView: TextView,
    private val dismissedRef: Ref.BooleanRef,
    private val cancelledRef: Ref.BooleanRef,
    private val chipLayout: LinearLayout,
    private val selectedTeams: LinkedHashSet<*>,
    private val teamIndex: LinkedHashMap<*, *>,
    private val teamIds: LinkedHashSet<*>,
    private val badgeIds: LinkedHashSet<*>,
    private val dialogRef: Ref.ObjectRef<KeyFilterDialog>,
) : TextWatcher {
    override fun beforeTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence becomes the empty string, so the later trim and comparison never see
        // null.
        queryRef.element = charSequence?.toString() ?: ""
        val job = jobRef.element
        // Cancelling first keeps a slower, older search from applying its results over a newer
        // query; jobRef is null before the first launch.
        job?.cancel()
        // Redraws at once with the new query, before any provider results arrive.
        SportsHubActivity.reloadSportsData(
            resultsRef, pendingRef, suggestionsRef, stateRef, queryRef, activity,
            countRef, statusView, countView, resultsLayout, selectedRef,
            searchBox, emptyView, dismissedRef, cancelledRef,
            chipLayout, selectedTeams, teamIndex, teamIds, badgeIds,
            dialogRef
        )
        val trimmed = queryRef.element.trim()
        val current = suggestionsRef.element as? String
        // A query of 0 or 1 trimmed characters, e.g. "a ", starts no search, and jobRef keeps the
        // job that was just cancelled.
        if (current == "Teams" && trimmed.length >= 2) {
            jobRef.element = activity.lifecycleScope.launch {
                // Debounce keystrokes before querying the provider.
                delay(300)
                // Any provider failure yields an empty list instead of ending the coroutine with
                // an exception.
                val teams = runCatching {
                    activity.sportsProvider.searchTeams(trimmed)
                }.getOrDefault(emptyList())
                // If cancelledRef is set, the results are dropped even though the search finished.
                if (cancelledRef.element) return@launch
                // Results are applied only while the dialog is showing and the field still holds
                // the same trimmed text; e.g. results for "ars" are discarded once the text reads
                // "arse".
                if (dialogRef.element.isShowing) {
                    val text = queryRef.element.trim()
                    if (text == trimmed) {
                        for (item in teams) {
                            activity.registerTeamFlag(item.id, item.name, item.sport, item.badge)
                        }
                        // Stores the list in countRef, which the following reload receives.
                        countRef.element = teams
                        SportsHubActivity.reloadSportsData(
                            resultsRef, pendingRef, suggestionsRef, stateRef, queryRef, activity,
                            countRef, statusView, countView, resultsLayout, selectedRef,
                            searchBox, emptyView, dismissedRef, cancelledRef,
                            chipLayout, selectedTeams, teamIndex, teamIds, badgeIds,
                            dialogRef
                        )
                    }
                }
            }
        }
    }

    override fun afterTextChanged(editable: Editable?) {
    }
}
