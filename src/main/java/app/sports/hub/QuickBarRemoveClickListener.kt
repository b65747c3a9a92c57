/*
 * Handles a click that removes one sport from the quick bar. It edits the shared list, saves the
 * shorter list to preferences, shows a confirmation label, and then rebuilds the pinned list from
 * the same list and references.
 */
package app.sports.hub

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal class QuickBarRemoveClickListener(
    private val quickSports: ArrayList<String>,
    private val position: Int,
    private val activity: SportsHubActivity,
    private val sportName: String,
    private val onComplete: Function0<Unit>?,
    private val messageView: TextView,
    private val countView: TextView,
    private val emptyView: TextView,
    private val selectedRef: Ref.ObjectRef<*>,
    private val pendingRef: Ref.ObjectRef<*>,
    private val sportsList: ArrayList<String>,
) : View.OnClickListener {
    override fun onClick(view: View) {
        // position must still be a valid index, or removeAt throws. The list is changed in place,
        // so anyone else holding it sees the removal.
        quickSports.removeAt(position)
        activity.getPreferences().setQuickBarSports(quickSports)
        SportsHubActivity.setCheckedLabel(messageView, activity, "Removed $sportName")
        // This runs after the preference write, so the redrawn list matches what was saved.
        SportsHubActivity.refreshPinnedList(
            countView,
            activity,
            quickSports,
            emptyView,
            selectedRef,
            pendingRef,
            sportsList,
            onComplete,
            messageView,
        )
        // Without a callback the activity refreshes itself.
        onComplete?.invoke() ?: activity.refreshQuickBar()
    }
}
