/*
 * Handles choices from two kinds of list dialog, picked by the kind value each constructor sets.
 * Kind 0 serves the channel organiser's action menu. It matches the chosen label against the
 * passed option strings and fixed labels, changes the organiser state's visibility, favourites,
 * order or checked ids, and then reloads the list. Kind 1 serves a multi-choice list in settings.
 * It keeps a checked set in step with each toggle and saves that set as a parental control
 * profile's blocked groups.
 */
package app.organiser

import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Fields are reused per kind. For kind 0, profileKey, store and host hold the mark-all, unmark-all
 * and auto-match-all labels. For kind 1, context, store and host hold the checked set, the
 * parental control and the settings activity.
 */
internal class SelectionDialogListener private constructor(
    private val kind: Int,
    private val context: Any?,
    private val options: List<*>,
    private val profileKey: String,
    private val store: Any,
    private val host: Any?
) : Function2<Any?, Any?, Unit> {

    constructor(
        activity: ChannelOrganiserActivity,
        options: ArrayList<*>,
        markAllOption: String,
        unmarkAllOption: String,
        autoMatchAllOption: String
    ) : this(0, activity, options, markAllOption, unmarkAllOption, autoMatchAllOption)

    constructor(
        checkedItems: Set<*>,
        entries: List<*>,
        parentalControl: ParentalControl,
        profileKey: String,
        activity: SettingsHubActivity
    ) : this(1, checkedItems, entries, profileKey, parentalControl, activity)

    /**
     * Kind 0 reads the chosen index from p2 and ignores p1. Kind 1 reads the index from p1 and the
     * new checked state from p2.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                val pos = (p2 as Number).toInt()
                val activity = context as ChannelOrganiserActivity
                val organiser = activity.state
                // With no organiser state, nothing is changed and the list is not reloaded.
                if (organiser != null) {
                    val choice = options[pos] as String
                    val checked = activity.useNormalised
                    val rowList = activity.rowList
                    // The first option adds every shown row's id to the checked set and keeps ids
                    // that were already checked.
                    if (choice == options[0]) {
                        checked.addAll(rowList.data.map { it.rowId })
                    } else {
                        val categoryVisibility = organiser.categoryVisibility
                        val channelVisibility = organiser.channelVisibility
                        // The mark-all label stores true for every shown row, the same value Hide
                        // selected stores; the unmark-all label below stores false.
                        if (choice == profileKey) {
                            for (row in rowList.data) {
                                // In group mode, row ids are channel stream ids and key
                                // channelVisibility as ints; otherwise they key categoryVisibility
                                // as strings.
                                if (activity.groupMode) {
                                    channelVisibility[row.rowId.toInt()] = true
                                    continue
                                }
                                categoryVisibility[row.rowId] = true
                            }
                        } else if (choice == store) {
                            for (row in rowList.data) {
                                if (activity.groupMode) {
                                    channelVisibility[row.rowId.toInt()] = false
                                    continue
                                }
                                categoryVisibility[row.rowId] = false
                            }
                        } else {
                            val snapshot = organiser.snapshot
                            // Auto-match covers the active group's channels in group mode and
                            // otherwise every snapshot channel. It returns before the reload.
                            if (choice == host) {
                                ChannelOrganiserActivity.autoMatchEpg(
                                    activity,
                                    if (activity.groupMode) organiser.getChannels(activity.activeGroupId) else snapshot.channels
                                )
                                return
                            }
                            if (choice == "Clear selection") {
                                checked.clear()
                            } else {
                                if (choice == "+ New custom group…") {
                                    activity.showNewGroupDialog(emptyList<Int>(), null)
                                    return
                                }
                                if (choice == "+ Add channels to this group…") {
                                    activity.showAddChannelsDialog(activity.activeGroupId)
                                    return
                                }
                                // The active group's channels are ordered by their lowercased
                                // display name, and the new order is passed on as stream id
                                // strings.
                                if (choice == "Sort channels A–Z") {
                                    val sortResult = organiser.getChannels(activity.activeGroupId)
                                        .sortedWith(ChannelNameComparator(organiser, 1))
                                        .map { it.streamId.toString() }
                                    activity.updateGroupOrder(sortResult)
                                } else if (choice == "Show selected" || choice == "Hide selected") {
                                    for (id in checked) {
                                        if (activity.groupMode) {
                                            // True is stored for Hide selected and false for Show
                                            // selected.
                                            channelVisibility[id.toInt()] = choice == "Hide selected"
                                            continue
                                        }
                                        categoryVisibility[id] = choice == "Hide selected"
                                    }
                                } else if (choice == "Move selected to top" || choice == "Move selected to bottom") {
                                    // Both moves keep the relative order inside each part. Visible
                                    // ids [a,b,c,d] with b and d checked give [b,d,a,c] for top
                                    // and [a,c,b,d] for bottom; duplicates are removed first by
                                    // distinct.
                                    val showSettingsOverlay = ChannelOrganiserActivity.resolveVisibleIds(
                                        activity.state, activity.groupMode, activity.activeGroupId
                                    )
                                    val checkedContains: Boolean = (choice == "Move selected to top")
                                    val uniqueIds = showSettingsOverlay.distinct()
                                    val selectedIds = uniqueIds.filter { checked.contains(it) }
                                    val unselectedIds = uniqueIds.filter { !checked.contains(it) }
                                    activity.updateGroupOrder(if (checkedContains) selectedIds + unselectedIds else unselectedIds + selectedIds)
                                } else {
                                    // The label carries the current checked count, so it matches
                                    // only while the set has that size, for example "Auto-match
                                    // EPG for selected (3)" with three ids.
                                    if (choice == "Auto-match EPG for selected (" + checked.size + ")") {
                                        // Ids that don't parse as ints are skipped, and only
                                        // snapshot channels whose stream id is in this set are
                                        // matched.
                                        val streamIds = checked.mapNotNull { it.toIntOrNull() }.toSet()
                                        ChannelOrganiserActivity.autoMatchEpg(
                                            activity,
                                            snapshot.channels.filter { streamIds.contains(it.streamId) }
                                        )
                                        return
                                    }
                                    if (choice == "Add selected to group…") {
                                        ChannelOrganiserActivity.addToGroupDialog(activity, checked.mapNotNull { it.toIntOrNull() })
                                        return
                                    }
                                    if (choice == "Remove selected from group") {
                                        // Non-numeric ids are dropped before the removal, and the
                                        // checked set is then cleared so no id stays marked.
                                        organiser.removeChannels(activity.activeGroupId, checked.mapNotNull { it.toIntOrNull() })
                                        checked.clear()
                                    } else if (choice == "Favourite selected" || choice == "Unfavourite selected") {
                                        for (id in checked) {
                                            // Each checked stream id maps to true for Favourite
                                            // selected and to false for Unfavourite selected; the
                                            // entry is overwritten, not removed.
                                            organiser.favourites[id.toInt()] = choice == "Favourite selected"
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Every kind-0 branch that does not return early ends here, including choices
                    // that match no label.
                    ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                }
            }
            else -> {
                val pos = (p1 as Number).toInt()
                val isChecked = p2 as Boolean
                @Suppress("UNCHECKED_CAST")
                val checkedItems = context as MutableSet<Any?>
                // The option at pos is a Pair whose first value is the stored item, so the set
                // holds keys rather than display text.
                val option = options[pos] as Pair<*, *>
                // Adding a key that is already present, or removing one that is absent, leaves the
                // set unchanged.
                if (isChecked) {
                    checkedItems.add(option.first)
                } else {
                    checkedItems.remove(option.first)
                }
                val parentalControl = store as ParentalControl
                // The policy is loaded fresh on each toggle and only its blocked groups are
                // replaced, so its other fields keep their saved values.
                val policy = parentalControl.loadPolicy(profileKey)
                // The whole checked set is saved after every toggle, so blockedCategories always
                // mirrors it. onSettingsChanged then runs on each toggle.
                parentalControl.savePolicy(profileKey, policy.copy(blockedGroups = checkedItems.map { it as String }))
                (host as SettingsHubActivity).onSettingsChanged()
            }
        }
    }
}
