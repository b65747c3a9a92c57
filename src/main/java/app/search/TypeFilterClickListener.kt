/*
 * Click handler for a type-filter chip. The selection and the last result counts live in shared
 * Ref holders, so every chip listener sees the same state. On a new selection it rebuilds the chip
 * row from those counts and then signals onSearchDone with false.
 */
package app.search

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.search.SearchActivity

class TypeFilterClickListener(
    private val selectedTypeFilter: Ref.ObjectRef<Any?>,
    private val filter: EventDialog,
    private val activity: SearchActivity,
    private val currentQuery: Ref.ObjectRef<String>,
    private val lastGroupCount: Ref.IntRef,
    private val lastChannelCount: Ref.IntRef,
    private val lastProgrammeCount: Ref.IntRef,
    private val lastProgrammesCapped: Ref.BooleanRef,
    private val lastCatchupCount: Ref.IntRef,
    private val lastCatchupCapped: Ref.BooleanRef,
    private val typeChipsRow: LinearLayout,
    private val context: SearchActivity,
    private val density: Float,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // This is an identity comparison, so clicking the already selected chip does nothing.
        if (selectedTypeFilter.element !== filter) {
            selectedTypeFilter.element = filter
            SearchActivity.buildFilterChips(
                currentQuery, lastGroupCount, lastChannelCount,
                lastProgrammeCount, lastProgrammesCapped,
                lastCatchupCount, lastCatchupCapped,
                selectedTypeFilter, typeChipsRow, context, activity, density,
            )
            // Safe-call on onSearchDone, so nothing happens when no callback is set.
            activity.onSearchDone?.invoke(false)
        }
    }
}
