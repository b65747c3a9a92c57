/*
 * Two click listeners edit state that their caller shares with them through lists, sets and Ref
 * cells, then trigger a refresh. The first toggles a sport in the quick-bar pin list, which is
 * capped at three, and saves the list through the hub's preferences. The second selects or
 * deselects channels in bulk, depending on the current query, group and filters. Both read each
 * value through .element at click time, so they act on whatever the caller last stored in those
 * cells.
 */
package app.settings

import android.view.View
import android.widget.TextView
import app.search.DispatchAction
import java.util.Locale
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FilterPinClickListener(
    private val pinnedSports: ArrayList<String>,
    private val hub: SportsHubActivity,
    private val sportName: String,
    private val onDone: DispatchAction?,
    private val statusView: TextView,
    private val quickBarView: TextView,
    private val countView: TextView,
    private val queryRef: Ref.ObjectRef<String?>,
    private val groupRef: Ref.ObjectRef<String?>,
    private val selectedIds: ArrayList<String?>,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Entries are stored as display names, as the add branch shows, so the lookup uses
        // SportsText.sameSport instead of plain equality.
        val idx = pinnedSports.indexOfFirst { SportsText.sameSport(it, sportName) }
        if (idx >= 0) {
            pinnedSports.removeAt(idx)
            hub.preferences.setQuickBarSports(pinnedSports)
            SportsHubActivity.setCheckedLabel(statusView, hub, "Removed $sportName")
            SportsHubActivity.refreshPinnedList(quickBarView, hub, pinnedSports, countView, queryRef, groupRef, selectedIds, onDone, statusView)
            if (onDone != null) onDone.invoke() else hub.feedLoadingOverlay()
        } else if (pinnedSports.size >= 3) {
            SportsHubActivity.setCheckedLabel(statusView, hub, "3 sports pinned — remove one first")
        } else {
            pinnedSports.add(SportsText.sportDisplayName(sportName))
            hub.preferences.setQuickBarSports(pinnedSports)
            // The number in the label is the new list size, so adding to two pins reports #3.
            SportsHubActivity.setCheckedLabel(statusView, hub, "Pinned $sportName (#${pinnedSports.size})")
            SportsHubActivity.refreshPinnedList(quickBarView, hub, pinnedSports, countView, queryRef, groupRef, selectedIds, onDone, statusView)
            if (onDone != null) onDone.invoke() else hub.feedLoadingOverlay()
        }
    }
}

class ChannelSelectionClickListener(
    private val queryRef: Ref.ObjectRef<String>,
    private val sourceFilterRef: Ref.ObjectRef<*>,
    private val filterActiveRef: Ref.BooleanRef,
    private val groupKeyRef: Ref.ObjectRef<String?>,
    private val selection: LinkedHashSet<Pair<Int, Int>>,
    private val channelsRef: Ref.ObjectRef<List<Channel>>,
    private val refreshListRef: Ref.ObjectRef<() -> Unit>,
    private val excludedRef: Ref.ObjectRef<Set<Pair<Int, Int>>>,
    private val channelsByGroupRef: Ref.ObjectRef<Map<String, List<Channel>>>,
    private val labelsRef: Ref.ObjectRef<*>,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val query = queryRef.element.trim().lowercase(Locale.ROOT)
        val noSourceFilter = sourceFilterRef.element == null
        // The plain toggle applies only when a source filter is set and no query, filter flag or
        // group key is active; any of those sends the click to the visible-candidates branch.
        if (!noSourceFilter && query.isEmpty() && !filterActiveRef.element && groupKeyRef.element == null) {
            // Toggles between an empty selection and every channel that isn't excluded
            if (selection.isNotEmpty()) {
                selection.clear()
            } else {
                channelsRef.element
                    .filter { !excludedRef.element.contains(channelKey(it)) }
                    .forEach { selection.add(channelKey(it)) }
            }
            refreshListRef.element.invoke()
        } else {
            val groupKey = groupKeyRef.element
            // A group key with no entry in the map gives an empty list, so the click selects
            // nothing but still refreshes.
            var visible = if (groupKey != null) channelsByGroupRef.element[groupKey] ?: emptyList() else channelsRef.element
            if (query.isNotEmpty()) {
                visible = visible.filter {
                    channelSearchLabel(labelsRef, it).lowercase(Locale.ROOT).contains(query) ||
                        it.name.lowercase(Locale.ROOT).contains(query)
                }
            }
            // The list is cut to its first 500 channels only when there is no source filter and
            // the query is empty; 1,200 channels yield 500 candidates, while any query uses the
            // full filtered list.
            val capped = if (noSourceFilter && query.isEmpty() && visible.size > 500) visible.take(500) else visible
            val candidates = capped.filter { !excludedRef.element.contains(channelKey(it)) }
            // Deselects only when every visible candidate is already selected, otherwise selects them all
            if (candidates.isNotEmpty() && candidates.all { selection.contains(channelKey(it)) }) {
                candidates.forEach { selection.remove(channelKey(it)) }
            } else {
                candidates.forEach { selection.add(channelKey(it)) }
            }
            refreshListRef.element.invoke()
        }
    }
}
