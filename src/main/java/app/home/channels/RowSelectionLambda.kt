/*
 * Zero-argument lambda whose behaviour is chosen by kind. Kind 0 returns whether the captured load
 * token is still active and its category still selected. Kind 1 moves an organiser row's id to a
 * target slot in the visible order, saves that order and reloads, returning Unit.
 */
package app.home.channels

import app.organiser.OrganiserRow
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * index holds the load token for kind 0 and the target slot for kind 1; argument holds the
 * category id or the organiser row.
 */
class RowSelectionLambda private constructor(
    private val kind: Int,
    private val index: Int,
    private val target: Any,
    private val argument: Any?,
) : Lambda<Any?>(0), () -> Any? {

    constructor(
        expectedToken: Int,
        activity: TvHomeActivity,
        categoryId: String,
    ) : this(0, expectedToken, activity, categoryId)

    constructor(
        activity: ChannelOrganiserActivity,
        row: OrganiserRow,
        targetIndex: Int,
    ) : this(1, targetIndex, activity, row)

    override operator fun invoke(): Any? =
        when (kind) {
            0 -> {
                val activity = target as TvHomeActivity
                index == activity.activeLoadToken && activity.selectedCategory?.categoryId == argument as String
            }
            else -> {
                val row = argument as OrganiserRow
                val organiserActivity = target as ChannelOrganiserActivity
                if (organiserActivity.canReorder()) {
                    val current = ChannelOrganiserActivity.resolveVisibleIds(
                        organiserActivity.organiserState, organiserActivity.groupMode, organiserActivity.activeGroupId,
                    ).distinct().toMutableList()
                    val fromIndex = row.rowId
                    // An id that is not visible leaves the list unchanged, though it is still
                    // saved. The index is clamped after removal, so moving to slot 9 in a list of
                    // 5 puts the id last, at 4.
                    if (current.remove(fromIndex)) {
                        current.add(index.coerceIn(0, current.size), fromIndex)
                    }
                    organiserActivity.updateGroupOrder(current)
                    organiserActivity.pendingGroupId = row.rowId
                    ChannelOrganiserActivity.reloadWithScroll(organiserActivity, 3)
                }
                Unit
            }
        }
}
