package app.organiser

import app.ui.OptionsDialog
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.jvm.internal.Ref.BooleanRef
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import android.widget.TextView
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale

/**
 * Rebuilds the picker rows from the shared refs on every call, so each call reflects the current
 * query, mode and selection; nothing carries over from the previous rows.
 */
class PickerRefresher(private val query: ObjectRef<String>, private val showGroups: BooleanRef, private val selectedGroupId: ObjectRef<String?>, private val groupLabel: TextView, private val categories: List<Category>, private val selectAllButton: TextView, private val selectedIds: LinkedHashSet<Int>, private val rowsRef: ObjectRef<List<PickerItem>>, private val summaryText: TextView, private val labels: PlaylistOverrides, private val channelsByGroup: LinkedHashMap<String, List<Channel>>, private val adapter: PickerAdapter, private val footer: OptionsDialog, private val alreadyInGroupIds: HashSet<Int>, private val groupSubtitles: LinkedHashMap<String, String>) : Lambda<Unit>(0), () -> Unit {
    override operator fun invoke() {
        val q = query.element.trim().lowercase(Locale.ROOT)
        val empty = emptyList<Channel>()
        val rows = ArrayList<PickerItem>()
        // The group list shows only when the query is empty, showGroups is false and no group is
        // selected; any typed query switches to channel rows.
        if (q.isEmpty() && !showGroups.element && selectedGroupId.element == null) {
            // Group-level view
            groupLabel.text = "Browse: Groups (${categories.size}) ⌄"
            selectAllButton.text = if (selectedIds.isEmpty()) "All channels" else "Clear (${selectedIds.size})"
            for (category in categories) {
                val channels = channelsByGroup[category.categoryId] ?: empty
                // Channels already in the group are never candidates, so they don't count toward
                // the selected total or the all-selected tick.
                val candidates = channels.filter { channel -> channel.streamId !in alreadyInGroupIds }
                val selectedCount = candidates.count { channel -> channel.streamId in selectedIds }
                // Example: a category has 10 channels, 3 of them already in the group; if all 7
                // others are selected it is ticked and labelled "10 channels · 7 selected". An
                // empty category is never ticked.
                val allSelected = candidates.isNotEmpty() && selectedCount == candidates.size
                val labelBuilder = StringBuilder()
                labelBuilder.append(channels.size.toString() + " channels")
                if (selectedCount > 0) {
                    labelBuilder.append(" · $selectedCount selected")
                }
                // Only a non-empty category whose channels are all already in the group is marked;
                // an empty one stays enabled.
                rows += PickerItem(true, category.categoryId, 0, labels.getCategoryName(category), labelBuilder.toString(), allSelected, alreadyInGroup = channels.isNotEmpty() && candidates.isEmpty())
            }
            rowsRef.element = rows
            summaryText.text = "${selectedIds.size} selected to add · Tap a group to view channels, or tick box to add whole group"
        } else {
            // Channel view (drilled into a group OR showing all)
            val group = selectedGroupId.element?.let { id -> categories.firstOrNull { category -> category.categoryId == id } }
            groupLabel.text = if (group != null) "‹ ${labels.getCategoryName(group)} ⌄" else "Browse: All channels ⌄"
            // With no matching group, search covers every channel; an unknown group id falls back
            // to this as well.
            var source = if (group != null) channelsByGroup[group.categoryId] ?: empty else labels.snapshot.channels
            if (q.isNotEmpty()) {
                // Both sides are lowercased with Locale.ROOT, so matching on the display title or
                // the raw name doesn't depend on the device language.
                source = source.filter { channel -> labels.getChannelName(channel).lowercase(Locale.ROOT).contains(q) || channel.name.lowercase(Locale.ROOT).contains(q) }
            }
            val candidates = source.filter { channel -> channel.streamId !in alreadyInGroupIds }
            val allCandidatesSelected = candidates.isNotEmpty() && candidates.all { channel -> channel.streamId in selectedIds }
            val selectAllLabel = when {
                candidates.isEmpty() -> "Select all (${candidates.size})"
                allCandidatesSelected -> "Deselect (${candidates.size})"
                else -> "Select all (${candidates.size})"
            }
            selectAllButton.text = selectAllLabel
            for (channel in source) {
                val alreadyInThisGroup = channel.streamId in alreadyInGroupIds
                // Rows already in the group show as ticked without being in selectedIds, so they
                // never add to the count to add.
                val isSelected = alreadyInThisGroup || channel.streamId in selectedIds
                val groupName = groupSubtitles[channel.categoryId] ?: ""
                val subtitle = when {
                    alreadyInThisGroup && groupName.isNotEmpty() -> "$groupName · Already in group"
                    alreadyInThisGroup -> "Already in group"
                    groupName.isEmpty() -> "Channel"
                    else -> groupName
                }
                rows += PickerItem(false, streamId = channel.streamId, title = labels.getChannelName(channel), subtitle = subtitle, checked = isSelected, alreadyInGroup = alreadyInThisGroup)
            }
            rowsRef.element = rows
            // This count includes rows already in the group, not just the ones that can be added.
            summaryText.text = "${selectedIds.size} selected to add · Showing ${rows.size} channels"
        }
        // Must follow the rowsRef assignment, because the adapter reads the list from rowsRef.
        adapter.notifyDataSetChanged()
        // -1 is the dialog's positive button; it is null until the dialog is shown, so the button
        // update is skipped on an early call.
        val addButton = footer.getButton(-1)
        if (addButton != null) {
            addButton.text = if (selectedIds.isEmpty()) "Add selected" else "Add (${selectedIds.size})"
            addButton.isEnabled = selectedIds.isNotEmpty()
            addButton.alpha = if (selectedIds.isEmpty()) 0.45f else 1.0f
        }
    }
}
