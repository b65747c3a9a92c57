/*
 * Packs the activity's captured refresh state into a one-argument function object that can be
 * stored and called as (Boolean) -> Unit. The Ref fields are shared holders, so values written to
 * them elsewhere after construction are seen on the next call. Each call forwards every captured
 * value unchanged.
 */
package app.sports.hub

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Reruns [SportsHubActivity.reloadSportsData] with the captured view state and the given flag. */
class FilterRefreshLambda(
    val tabRef: Ref.IntRef,
    val queryRef: Ref.ObjectRef<String?>,
    val leagueRef: Ref.ObjectRef<String?>,
    val dateRef: Ref.ObjectRef<String?>,
    val statusRef: Ref.ObjectRef<String?>,
    val activity: SportsHubActivity,
    val scoreRef: Ref.ObjectRef<() -> Unit>,
    val statusLabel: TextView,
    val countLabel: TextView,
    val resultsContainer: LinearLayout,
    val sortRef: Ref.ObjectRef<String>,
    val searchBox: EditText,
    val emptyLabel: TextView,
    val firstFlag: Ref.BooleanRef,
    val secondFlag: Ref.BooleanRef,
    val filterContainer: LinearLayout,
    val selectedIds: LinkedHashSet<String>,
    val cache: LinkedHashMap<String, Any?>,
    val pendingIds: LinkedHashSet<String>,
    val visibleIds: LinkedHashSet<String>,
    val flagRef: Ref.ObjectRef<String>
) : Lambda<Unit>(1), (Boolean) -> Unit {
    /**
     * Always passes null in the slot before the flag, so calls differ only by loadNextPage.
     */
    override fun invoke(loadNextPage: Boolean) {
        SportsHubActivity.reloadSportsData(
            tabRef, queryRef, leagueRef, dateRef, statusRef, activity, scoreRef, statusLabel, countLabel,
            resultsContainer, sortRef, searchBox, emptyLabel, firstFlag, secondFlag, filterContainer,
            selectedIds, cache, pendingIds, visibleIds, flagRef, null, loadNextPage
        )
    }
}
