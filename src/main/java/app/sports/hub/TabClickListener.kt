/*
 * Handles a click on one tab of the search header. The tab label is fixed by the listener's kind,
 * and the current tab is kept in the shared outerRef holder. A click on a different tab stores the
 * new label, refreshes the header views, then reloads the sports data. Both calls get the refs,
 * views and collections this listener was built with.
 */
package app.sports.hub

import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

// ── View.OnClickListener — refreshSearchHeader tab TextView click handler ─────

class TabClickListener(
    private val outerRef: Ref.ObjectRef<Any?>,
    private val headerView: TextView,
    private val searchBox: EditText,
    private val chipScroll: HorizontalScrollView,
    private val chipRow: LinearLayout,
    private val subHeaderView: TextView,
    private val activity: SportsHubActivity,
    private val statusText: TextView,
    private val hintText: TextView,
    private val indexRef: Ref.IntRef,
    private val queryRef: Ref.ObjectRef<*>,
    private val sportRef: Ref.ObjectRef<*>,
    private val teamRef: Ref.ObjectRef<*>,
    private val leagueRef: Ref.ObjectRef<*>,
    private val titleView: TextView,
    private val countView: TextView,
    private val eventsRef: Ref.ObjectRef<*>,
    private val footerView: TextView,
    private val flagRef: Ref.BooleanRef,
    private val flagRef2: Ref.BooleanRef,
    private val tabRow: LinearLayout,
    private val visibleIds: LinkedHashSet<*>,
    private val sectionCache: LinkedHashMap<*, *>,
    private val chipIds: LinkedHashSet<*>,
    private val rowIds: LinkedHashSet<*>,
    private val titleRef: Ref.ObjectRef<*>,
    private val kind: Int,
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Kind 0 gives "Teams" and 1 gives "Competitions". Any other value, such as 2 or 7, falls
        // through to "Sports".
        val newTab = if (kind == 0) "Teams" else if (kind == 1) "Competitions" else "Sports"
        // A click on the tab that is already selected does nothing, so it triggers no refresh or
        // reload.
        if (outerRef.element != newTab) {
            // The label is stored before either call because both receive outerRef and read the
            // tab from it.
            outerRef.element = newTab
            SportsHubActivity.refreshSearchHeader(
                outerRef, headerView, searchBox, chipScroll, chipRow, subHeaderView, activity,
                statusText, hintText,
            )
            // The reload runs after the header refresh and gets the same views, refs and
            // collections, so its results go into the holders this listener was built with.
            SportsHubActivity.reloadSportsData(

                indexRef, queryRef, outerRef, sportRef, teamRef, activity, leagueRef, titleView,
                countView, chipRow, eventsRef, searchBox, footerView, flagRef, flagRef2, tabRow,
                visibleIds, sectionCache, chipIds, rowIds, titleRef,
            )
        }
    }
}
