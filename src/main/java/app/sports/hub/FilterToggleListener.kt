/*
 * Toggles one option id in a shared mutable set when it is clicked, then hands the updated set and
 * all captured state to SportsHubActivity.reloadSportsData. The Ref fields are mutable holders
 * shared with the code that built the listener, so the reload reads and may change the same values
 * that other listeners hold. The toggle always runs before the reload, so the reload sees the new
 * selection.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * Click listener for one filter option: toggles [itemId] in [selectedIds], so a second click
 * on a selected option removes it again, and then refreshes the filter panel.
 */
class FilterToggleListener(
    val selectedIds: MutableSet<String>,
    val itemId: String,
    val filterKey: String,
    val callbackRef: kotlin.jvm.internal.Ref.IntRef,
    val sportRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val countryRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val leagueRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val teamRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val activity: SportsHubActivity,
    val queryRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val statusView: TextView,
    val countView: TextView,
    val optionRow: LinearLayout,
    val pendingRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val searchField: EditText,
    val summaryView: TextView,
    val flagRef: kotlin.jvm.internal.Ref.BooleanRef,
    val activeRef: kotlin.jvm.internal.Ref.BooleanRef,
    val chipRow: LinearLayout,
    val pinnedIds: Set<String>,
    val counts: Map<String, Int>,
    val seenIds: Set<String>,
    val filterRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // add returns false when itemId is already present, and only then is it removed. For
        // example, with {a}, a click on a gives {} and a click on b gives {a, b}.
        if (!selectedIds.add(itemId)) selectedIds.remove(itemId)
        // Arguments are positional and must keep reloadSportsData's parameter order. The toggled
        // selectedIds go in second to last, and this option's filterKey goes last.
        SportsHubActivity.reloadSportsData(
            callbackRef,
            sportRef,
            countryRef,
            leagueRef,
            teamRef,
            activity,
            queryRef,
            statusView,
            countView,
            optionRow,
            pendingRef,
            searchField,
            summaryView,
            flagRef,
            activeRef,
            chipRow,
            pinnedIds,
            counts,
            seenIds,
            selectedIds,
            filterRef,
            filterKey,

        )
    }
}
