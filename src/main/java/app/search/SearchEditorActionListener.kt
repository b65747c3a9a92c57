/*
 * Handles the keyboard's search or done action on the query field by hiding the keyboard and
 * starting a search through SearchActivity.runDebouncedSearch. The listener keeps no state of its
 * own. It forwards every constructor value unchanged, so the Ref holders let the search routine
 * read and update the running job, current query, filters, last result counts, capped flags and
 * scopes. Any other code holding the same holders sees those updates.
 */
package app.search

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchEditorActionListener(
    private val activity: SearchActivity,
    private val queryEdit: EditText,
    private val searchJob: kotlin.jvm.internal.Ref.ObjectRef<Job?>,
    private val currentQuery: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val selectedPlaylistFilter: kotlin.jvm.internal.Ref.ObjectRef<Long?>,
    private val selectedTypeFilter: kotlin.jvm.internal.Ref.ObjectRef<SearchType>,
    private val republishMobileForCollapse: kotlin.jvm.internal.Ref.ObjectRef<(() -> Unit)?>,
    private val lastGroupCount: kotlin.jvm.internal.Ref.IntRef,
    private val lastChannelCount: kotlin.jvm.internal.Ref.IntRef,
    private val lastProgrammeCount: kotlin.jvm.internal.Ref.IntRef,
    private val lastCatchupCount: kotlin.jvm.internal.Ref.IntRef,
    private val lastProgrammesCapped: kotlin.jvm.internal.Ref.BooleanRef,
    private val lastCatchupCapped: kotlin.jvm.internal.Ref.BooleanRef,
    private val mobileAdapter: MobileSearchResultsAdapter,
    private val publishedScope: kotlin.jvm.internal.Ref.ObjectRef<SearchScope?>,
    private val completedScope: kotlin.jvm.internal.Ref.ObjectRef<SearchScope?>,
    private val statusView: TextView,
    private val isLoadingCorpus: kotlin.jvm.internal.Ref.BooleanRef,
    private val typeChipsRow: LinearLayout,
    private val ctx: SearchActivity,
    private val scale: Float,
    private val profileManager: ProfileRepository,
    private val db: AppDatabase,
    private val mobileResultsRecycler: RecyclerView,
) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Only search and done are consumed; any other action id returns false so the field's
        // default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            // If the service lookup returns null the keyboard stays visible, but the search still
            // starts.
            activity.getSystemService(InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(queryEdit.windowToken, 0)
            // The same holder objects are passed through, so counts and scopes written by the
            // search stay visible to whoever created this listener.
            SearchActivity.runDebouncedSearch(searchJob, currentQuery, selectedPlaylistFilter, selectedTypeFilter, activity,
                republishMobileForCollapse, lastGroupCount, lastChannelCount, lastProgrammeCount, lastCatchupCount,
                lastProgrammesCapped, lastCatchupCapped, mobileAdapter, publishedScope, completedScope,
                statusView, isLoadingCorpus, typeChipsRow, ctx, scale, profileManager, db, mobileResultsRecycler, false)
            // Returning true tells the framework the action is handled, so the field does not also
            // run its default action.
            return true
        }
        return false
    }
}
