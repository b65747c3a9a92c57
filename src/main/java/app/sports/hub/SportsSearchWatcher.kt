/*
 * Relays every text change to SportsHubActivity.runTeamSearch, passing along the shared
 * references, result views, count label, activity and showAll flag it was built with. The
 * references are shared objects, so each search sees values left in them by earlier runs.
 */
package app.sports.hub

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Re-runs the team search each time the search field's text changes. */
class SportsSearchWatcher(
    val selectedSportRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val filterRef: kotlin.jvm.internal.Ref.IntRef,
    val searchField: EditText,
    val resultsContainer: LinearLayout,
    val countLabel: TextView,
    val activity: SportsHubActivity,
    val showAll: Boolean,
    val pendingRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
) : TextWatcher {
    /**
     * Left empty; the search runs from onTextChanged alone.
     */
    override fun afterTextChanged(editable: Editable?) {
    }

    override fun beforeTextChanged(
        sequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int,
    ) {
    }

    /**
     * Called for every edit, so each keystroke reruns the search. The changed-range arguments are
     * not passed on.
     */
    override fun onTextChanged(
        sequence: CharSequence?,
        i: Int,
        i2: Int,
        i3: Int,
    ) {
        SportsHubActivity.runTeamSearch(
            selectedSportRef,
            filterRef,
            searchField,
            resultsContainer,
            countLabel,
            activity,
            showAll,
            pendingRef,
        )
    }
}
