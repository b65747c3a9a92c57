/*
 * Text watcher for the search field that does all of its work after each edit. It shows the clear
 * button while the field holds text and hides it otherwise. It stores the new text in a shared
 * Ref, then starts a debounced search through SearchActivity.runDebouncedSearch with the screen's
 * shared state. The before-change and on-change callbacks are empty, so each edit triggers a
 * single update once the Editable is final.
 */
package app.search

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchTextWatcher(
    private val clearButton: TextView,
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
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
    override fun afterTextChanged(editable: Editable?) {
        // A null Editable counts as empty text, which hides the clear button and stores an empty
        // query.
        val text = editable?.toString().orEmpty()
        clearButton.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        // The Ref is declared with a star projection, so it cannot be written without a cast. The
        // write happens before the search call, so anything the search reads from this Ref already
        // holds the new text.
        @Suppress("UNCHECKED_CAST")
        (queryRef as kotlin.jvm.internal.Ref.ObjectRef<Any?>).element = text
        // Every edit passes true as the final flag.
        SearchActivity.runDebouncedSearch(
            pageRef,
            queryRef,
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
            true,
        )
    }
}
