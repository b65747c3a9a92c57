/*
 * Rebuilds the rows of a channel picker each time the updater is invoked as a zero-argument
 * function. It reads its inputs from Ref holders and a selection set shared with the code that
 * created it, so each call sees their current values. It writes the new rows into adapterItems
 * before notifying the adapter. One pass either lists groups with per-group selection counts, or
 * lists the channels of one group, of all playlists or of a search. It then refreshes the labels
 * and the add button from the size of the selection.
 */
package app.settings

import android.widget.TextView
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

class ChannelListUpdater(
    private val searchQuery: Ref.ObjectRef<String>,
    private val selectedGroup: Ref.ObjectRef<Category?>,
    private val filterEnabled: Ref.BooleanRef,
    private val groupId: Ref.ObjectRef<String?>,
    private val showAllLabel: TextView,
    private val channelsRef: Ref.ObjectRef<List<Channel>>,
    private val selectAllLabel: TextView,
    private val selectedChannels: LinkedHashSet<Pair<Long, Int>>,
    private val adapterItems: Ref.ObjectRef<List<PickerRow>>,
    private val groups: Ref.ObjectRef<List<Category>>,
    private val summaryLabel: TextView,
    private val groupNames: Ref.ObjectRef<Map<String, String>>,
    private val groupChannels: Ref.ObjectRef<Map<String, List<Channel>>>,
    private val adapter: GroupAdapter,
    private val addButton: TextView,
    private val assignedKeys: Ref.ObjectRef<Set<Pair<Long, Int>>>,
    private val channelNames: Ref.ObjectRef<Map<String, String>>,
    private val playlistNames: Ref.ObjectRef<Map<Long, String>>,
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        val query = searchQuery.element.trim().lowercase()
        var entries: List<PickerRow>

        // Without a search, filter or opened group, the groups themselves are listed.
        if (selectedGroup.element != null && query.isEmpty() && !filterEnabled.element && groupId.element == null) {
            showAllLabel.text = "Show all channels (${channelsRef.element.size})"
            selectAllLabel.text = if (selectedChannels.isEmpty()) "Select all" else "Clear (${selectedChannels.size})"
            entries = groups.element.map { group ->
                val all = groupChannels.element[group.categoryId] ?: emptyList()
                // Channels whose key is already in assignedKeys can't be picked, so only the rest
                // are counted. For example, 10 channels with 4 assigned and the other 6 selected
                // give the subtitle "10 channels · 6 selected" and a checked row, while 10
                // channels that are all assigned give a disabled row. An empty group is neither
                // checked nor disabled.
                val eligible = all.filterNot { it.key() in assignedKeys.element }
                val selected = eligible.count { it.key() in selectedChannels }
                PickerRow(
                    isGroup = true,
                    categoryId = group.categoryId,
                    title = groupNames.element[group.categoryId] ?: group.categoryName,
                    subtitle = buildString {
                        append("${all.size} channels")
                        if (selected > 0) append(" · $selected selected")
                    },
                    selected = eligible.isNotEmpty() && selected == eligible.size,
                    disabled = all.isNotEmpty() && eligible.isEmpty(),
                )
            }
            adapterItems.element = entries
            summaryLabel.text = "${selectedChannels.size} selected · Select a group to view channels (long-press group to toggle all)"
        } else {
            // An id with no matching category leaves group null, which falls back to the full
            // channel list below, the same as having no opened group.
            val group = groupId.element?.let { id -> groups.element.find { it.categoryId == id } }
            val displayGroup = group
            showAllLabel.text = when {
                selectedGroup.element == null -> if (query.isNotEmpty()) "Clear search" else "All playlists (${channelsRef.element.size})"
                displayGroup == null -> "‹ Browse by group"
                else -> "‹ Back to groups (${groupNames.element[displayGroup.categoryId] ?: displayGroup.categoryName})"
            }

            val base = if (group == null) channelsRef.element else (groupChannels.element[group.categoryId] ?: emptyList())
            // Both the resolved display name and the raw name are searched, and the query was
            // trimmed and lowered, so "  News " matches "World news".
            val filtered = if (query.isEmpty()) base else base.filter {
                resolveChannelName(channelNames, it).lowercase().contains(query) ||
                    it.name.lowercase().contains(query)
            }
            // Across all playlists without a search, only the first 500 channels are listed.
            val shown = if (selectedGroup.element == null && query.isEmpty() && filtered.size > 500) filtered.take(500) else filtered
            // Assigned channels are left out only for the select-all label and still appear as
            // rows; the label counts shown rows, so channels cut off by the 500 limit are not
            // counted.
            val visibleChannels = shown.filterNot { it.key() in assignedKeys.element }

            // For example, 3 visible channels that are all selected give "Deselect (3)"; with none
            // visible the label reads "Select all (0)".
            selectAllLabel.text = when {
                else -> if (visibleChannels.isNotEmpty() && visibleChannels.all { it.key() in selectedChannels }) {
                    "Deselect (${visibleChannels.size})"
                } else {
                    "Select all (${visibleChannels.size})"
                }
            }
            adapterItems.element = shown.map { channel ->
                val key = channel.key()
                // Assigned channels are drawn checked and disabled, whatever the selection set
                // holds.
                val unavailable = key in assignedKeys.element
                PickerRow(
                    isGroup = false,
                    playlistId = channel.playlistId,
                    streamId = channel.streamId,
                    title = resolveChannelName(channelNames, channel),
                    subtitle = when {
                        // Across all playlists the subtitle names the channel's playlist,
                        // otherwise its category; an unknown id gives an empty location and the
                        // fallbacks below.
                        selectedGroup.element == null -> playlistNames.element[channel.playlistId] ?: ""
                        else -> groupNames.element[channel.categoryId] ?: ""
                    }.let { location ->
                        when {
                            unavailable && location.isNotEmpty() -> "$location · Already in group"
                            unavailable -> "Already in group"
                            location.isNotEmpty() -> location
                            else -> "Channel"
                        }
                    },
                    selected = unavailable || key in selectedChannels,
                    disabled = unavailable,
                )
            }
            // For example, 1200 matches cut to 500 add " (type to filter all 1200)".
            val limitNote = if (shown.size < filtered.size) " (type to filter all ${filtered.size})" else ""
            summaryLabel.text = "${selectedChannels.size} selected to add · Showing ${adapterItems.element.size} channels$limitNote"
        }

        // Runs after either branch has replaced adapterItems; the add button is then enabled and
        // fully opaque only with at least one selection, and is otherwise dimmed to 0.45.
        adapter.notifyDataSetChanged()
        addButton.text = if (selectedChannels.isEmpty()) "Add selected" else "Add (${selectedChannels.size})"
        addButton.isEnabled = selectedChannels.isNotEmpty()
        addButton.alpha = if (selectedChannels.isNotEmpty()) 1f else 0.45f
    }
}
