/*
 * Handles a position picked from one of two selection lists in a logo dialog and then refreshes
 * that dialog. The secondary constructor that is used decides the branch, and each branch
 * rearranges the same shared Ref holders before passing them on. Both branches turn the incoming
 * value into a position, store the resulting choice in selectedName, rebuild the header through
 * LogoDialogs.updateHeader and re-run LogoDialogs.applyFilters. Since the Ref holders are shared,
 * every write here is visible to the other callbacks and adapters holding the same refs.
 */
package app.ui

import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.ExternalLogoSource

class LogoPickerLambda private constructor(
    val branch: Int,
    val selectedName: Ref.ObjectRef<Any?>,
    val items: Any?,
    val selectedId: Ref.ObjectRef<Any?>,
    val titleView: TextView,
    val countView: TextView,
    val pendingValue: Ref.ObjectRef<Any?>,
    val layout: LinearLayout,
    val filterValue: Ref.ObjectRef<Any?>,
    val searchField: EditText,
    val context: HostActivity,
    val statusView: TextView,
    val searchText: String,
    val dialog: Dialog,
    val filterSelection: Ref.ObjectRef<Any?>,
    val filterState: ChannelAdapter,
    val enabled: Boolean,
    val scrolledFlag: Ref.BooleanRef,
    val recyclerView: RecyclerView,
) : Function1<Any, Unit> {
    /**
     * This constructor sets branch 0, where items must be a list of ExternalLogoSource.
     */
    constructor(selectedName: Ref.ObjectRef<Any?>, items: List<*>, selectedId: Ref.ObjectRef<Any?>, titleView: TextView, countView: TextView, pendingValue: Ref.ObjectRef<Any?>, layout: LinearLayout, filterValue: Ref.ObjectRef<Any?>, searchField: EditText, context: HostActivity, statusView: TextView, searchText: String, dialog: Dialog, filterSelection: Ref.ObjectRef<Any?>, filterState: ChannelAdapter, enabled: Boolean, scrolledFlag: Ref.BooleanRef, recyclerView: RecyclerView) : this(0, selectedName, items, selectedId, titleView, countView, pendingValue, layout, filterValue, searchField, context, statusView, searchText, dialog, filterSelection, filterState, enabled, scrolledFlag, recyclerView)

    /**
     * Takes the same values in a different parameter order and passes them on by name, so callers
     * must follow this order; it sets branch 1.
     */
    constructor(selectedName: Ref.ObjectRef<Any?>, selectedId: Ref.ObjectRef<Any?>, pendingValue: Ref.ObjectRef<Any?>, titleView: TextView, items: List<*>, countView: TextView, layout: LinearLayout, filterValue: Ref.ObjectRef<Any?>, searchField: EditText, context: HostActivity, statusView: TextView, searchText: String, dialog: Dialog, filterSelection: Ref.ObjectRef<Any?>, filterState: ChannelAdapter, enabled: Boolean, scrolledFlag: Ref.BooleanRef, recyclerView: RecyclerView) : this(1, selectedName, items, selectedId, titleView, countView, pendingValue, layout, filterValue, searchField, context, statusView, searchText, dialog, filterSelection, filterState, enabled, scrolledFlag, recyclerView)

    // Position 0 clears the selection; any other position picks the entry at position - 1.
    override fun invoke(value: Any) {
        when (branch) {
            0 -> {
                // The value must be a Number; any other type fails the cast with a
                // ClassCastException.
                val position = (value as Number).toInt()
                // Position 3 stores the id of items[2]; a negative position or one past the end
                // stores null, just as 0 does.
                selectedName.element = if (position > 0) (items as List<ExternalLogoSource>).getOrNull(position - 1)?.id else null
                // Picking in this list always clears selectedId, while branch 1 leaves it
                // untouched.
                selectedId.element = null
                LogoDialogs.updateHeader(selectedName, titleView, items as List<*>, countView, pendingValue, selectedId, layout)
                // Both branches pass 0L and false as the last two arguments.
                LogoDialogs.applyFilters(
                    filterValue,
                    searchField,
                    context,
                    statusView,
                    items as List<Any?>,
                    searchText,
                    selectedName,
                    selectedId,
                    dialog,
                    filterSelection,
                    pendingValue,
                    filterState,
                    enabled,
                    scrolledFlag,
                    recyclerView,
                    titleView,
                    countView,
                    layout,
                    0L,
                    false,
                )
            }
            else -> {
                val position = (value as Number).toInt()
                // This branch reads its options from selectedId.element rather than items, casting
                // it to a list of String?; position 2 picks index 1.
                selectedName.element = if (position > 0) (selectedId.element as List<*>).getOrNull(position - 1) as String? else null
                // The refs sit in different slots than in branch 0: pendingValue takes the first
                // one, selectedId the fifth and selectedName the sixth.
                LogoDialogs.updateHeader(pendingValue, titleView, items as List<*>, countView, selectedId, selectedName, layout)
                // The refs are moved here in the same way: pendingValue and selectedName fill the
                // slots where branch 0 passes selectedName and selectedId, and selectedId takes
                // pendingValue's slot.
                LogoDialogs.applyFilters(
                    filterValue,
                    searchField,
                    context,
                    statusView,
                    items as List<Any?>,
                    searchText,
                    pendingValue,
                    selectedName,
                    dialog,
                    filterSelection,
                    selectedId,
                    filterState,
                    enabled,
                    scrolledFlag,
                    recyclerView,
                    titleView,
                    countView,
                    layout,
                    0L,
                    false,
                )
            }
        }
    }
}
