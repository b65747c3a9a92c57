/*
 * Callback that takes a Boolean and forwards it, with the search screen's shared state, to
 * SearchActivity.runDebouncedSearch. The Ref parameters are shared mutable cells, not snapshots. A
 * value written to one by the caller or by the search is seen through every other holder of the
 * same Ref, so the search always reads the current state. The adapter, empty-text view, container,
 * density, profile repository, database and result list pass through unchanged.
 */
package app.search

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchRefreshAction(
    private val queryRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val pageRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val loadingRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val emptyRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val activity: SearchActivity,
    private val tabRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val firstIndexRef: kotlin.jvm.internal.Ref.IntRef,
    private val lastIndexRef: kotlin.jvm.internal.Ref.IntRef,
    private val scrollRef: kotlin.jvm.internal.Ref.IntRef,
    private val selectedRef: kotlin.jvm.internal.Ref.IntRef,
    private val offsetRef: kotlin.jvm.internal.Ref.BooleanRef,
    private val limitRef: kotlin.jvm.internal.Ref.BooleanRef,
    private val repository: SearchResultsAdapter,
    private val filterRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val sortRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    private val emptyView: TextView,
    private val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    private val container: LinearLayout,
    private val resultActivity: SearchActivity,
    private val density: Float,
    private val settings: ProfileRepository,
    private val database: AppDatabase,
    private val resultList: RecyclerView,
) : (Boolean) -> Unit {
    /**
     * The Boolean argument becomes the last argument of the search call. The other arguments keep
     * the order in which the constructor received them. SearchTextWatcher calls the same function,
     * but it always passes true.
     */
    override fun invoke(it: Boolean) {
        SearchActivity.runDebouncedSearch(
            queryRef,
            pageRef,
            loadingRef,
            emptyRef,
            activity,
            tabRef,
            firstIndexRef,
            lastIndexRef,
            scrollRef,
            selectedRef,
            offsetRef,
            limitRef,
            repository,
            filterRef,
            sortRef,
            emptyView,
            flagRef,
            container,
            resultActivity,
            density,
            settings,
            database,
            resultList,
            it,
        )
    }
}
