/*
 * Compares hub list items for DiffUtil in one of two modes chosen by the constructor. The activity
 * constructor sets kind 0, which matches items by SportsHubActivity.rowKey and compares contents
 * with equals. The no-argument constructor sets kind 1, which treats both items as SportsRail and
 * matches them by id.
 */
package app.sports.hub

import androidx.recyclerview.widget.DiffUtil
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Diff callback for hub rows ([HubRow], built with the activity) and cards ([HubCard], built without). */
class LeagueRailDiffCallback private constructor(
    private val kind: Int,
) : DiffUtil.ItemCallback<HubItem>() {

    constructor() : this(1)

    @Suppress("UNUSED_PARAMETER")
    constructor(activity: SportsHubActivity) : this(0)

    override fun areContentsTheSame(oldItem: HubItem, newItem: HubItem): Boolean {
        return when (kind) {
            0 -> (oldItem as HubItem) == (newItem as HubItem)
            else -> (oldItem as SportsRail) == (newItem as SportsRail)
        }
    }

    override fun areItemsTheSame(oldItem: HubItem, newItem: HubItem): Boolean {
        return when (kind) {
            0 -> SportsHubActivity.rowKey(oldItem as HubItem) == SportsHubActivity.rowKey(newItem as HubItem)
            else -> (oldItem as SportsRail).id == (newItem as SportsRail).id
        }
    }

    override fun getChangePayload(oldItem: HubItem, newItem: HubItem): Any? {
        return when (kind) {
            // Kind 0 returns the rail_update payload only when both items are SportsRail with
            // equal ids. Otherwise it returns null, so DiffUtil binds without a payload.
            0 -> {
                val oldRow = oldItem as HubItem
                val newRow = newItem as HubItem
                // Same rail with new content: rebind in place instead of replacing the row.
                if (oldRow is SportsRail && newRow is SportsRail && oldRow.id == newRow.id) {
                    "rail_update"
                } else {
                    null
                }
            }
            else -> super.getChangePayload(oldItem, newItem)
        }
    }
}
