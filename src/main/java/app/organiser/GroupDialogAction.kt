/*
 * Holds the dialog button callbacks for the channel organiser, and which constructor is used fixes
 * the action. The (activity, manager, item) form clears a row's custom name, and the (manager,
 * item, activity) form deletes a custom group. Both change the shared PlaylistOverrides and then
 * have the activity refresh its toolbar and reload the list.
 */
package app.organiser

import android.content.DialogInterface
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class GroupDialogAction private constructor(
    private val kind: Int,
    private val manager: PlaylistOverrides,
    private val item: OrganiserRow,
    private val activity: ChannelOrganiserActivity
) : Lambda<Unit>(2), (DialogInterface, Int) -> Unit {

    constructor(
        activity: ChannelOrganiserActivity,
        manager: PlaylistOverrides,
        item: OrganiserRow
    ) : this(0, manager, item, activity)

    constructor(
        manager: PlaylistOverrides,
        item: OrganiserRow,
        activity: ChannelOrganiserActivity
    ) : this(1, manager, item, activity)

    override fun invoke(p1: DialogInterface, p2: Int) {
        when (kind) {
            0 -> {
                if (activity.groupMode) {
                    manager.channelNames[item.rowId.toInt()] = null
                } else {
                    manager.categoryNames[item.rowId] = null
                }
                // The list is reloaded after the override changes so the row shows its default
                // name again.
                activity.reloadWithScroll(3)
                activity.updateToolbar()
            }

            else -> {
                // Deletes a custom group and drops it from every override and from the saved order
                val groupId = item.rowId
                if (manager.isCustomGroup(groupId)) {
                    val createdGroups = manager.customCategories
                    if (createdGroups.containsKey(groupId)) {
                        createdGroups.remove(groupId)
                    } else {
                        // A group flagged custom but not listed in customCategories is hidden
                        // rather than removed.
                        manager.hiddenCategories.add(groupId)
                    }
                    manager.categoryNames.remove(groupId)
                    manager.categoryVisibility.remove(groupId)
                    manager.manualOrders.remove(groupId)
                    manager.addedStreams.remove(groupId)
                    manager.removedStreams.remove(groupId)
                    // The saved order, or the snapshot's group order when none is saved, is merged
                    // with the current categories and then filtered so the deleted id does not
                    // stay in it.
                    manager.order = manager.getCategories().mergeDistinctWithSaved(
                        manager.order ?: manager.snapshot.groupOrder,
                        Category::categoryId
                    ).map { it.categoryId }.filter { it != groupId }
                }
                // The selection is dropped even when the row was not a custom group.
                activity.selectedIds.remove(item.rowId)
                activity.updateToolbar()
                activity.reloadWithScroll(3)
            }
        }
    }
}
