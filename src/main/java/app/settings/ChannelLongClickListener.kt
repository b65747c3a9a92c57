/*
 * Two long-press handlers that both consume the event. ChannelLongClickListener adds or removes a
 * whole group's channel keys in a shared multi-selection set and then calls a refresh callback it
 * reads from a shared ref. SportsItemLongClickListener runs its own callback first and then hands
 * the press to SportsHubActivity.handleItemLongPress.
 */
package app.settings

import android.view.View
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class ChannelLongClickListener(
    private val groups: Ref.ObjectRef<Map<String, List<Channel>>>,
    private val row: PickerRow,
    private val refreshRef: Ref.ObjectRef<() -> Unit>,
    private val selected: Ref.ObjectRef<Set<String>>,
    private val selectedGroups: LinkedHashSet<String>,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val channels = groups.element[row.groupId] ?: emptyList<Channel>()
        // Channels whose key is already in the selected set are left out, so the toggle only
        // touches the rest of the group.
        val groupChannels = channels.filter { ref -> !selected.element.contains(ref.selectionKey()) }
        // This is true only if every remaining channel is already picked, and then the long press
        // clears them. An empty group falls to the add branch, which adds nothing.
        val allSelected = groupChannels.isNotEmpty() && groupChannels.all { selectedGroups.contains(it.selectionKey()) }
        if (allSelected) {
            groupChannels.forEach { selectedGroups.remove(it.selectionKey()) }
        } else {
            groupChannels.forEach { selectedGroups.add(it.selectionKey()) }
        }
        // The callback is read at click time, so it must be assigned before any long click, or
        // this throws.
        val refreshListFn = refreshRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property refreshList has not been initialized")
        refreshListFn.invoke()
        return true
    }
}

class SportsItemLongClickListener(
    private val onLongPress: () -> Unit,
    private val targetRef: Ref.ObjectRef<Any?>,
    private val stateRef: Ref.ObjectRef<Any?>,
    private val refresh: () -> Unit,
    private val activity: SportsHubActivity,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        onLongPress.invoke()
        SportsHubActivity.handleItemLongPress(targetRef, stateRef, refresh, activity)
        return true
    }
}
