package app.sports.hub

import androidx.recyclerview.widget.DiffUtil
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/** Diff callback for hub rows ([HubRow], built with the activity) and cards ([HubCard], built without). */
class LeagueRailDiffCallback private constructor(
    private val kind: Int,
) : DiffUtil.ItemCallback<Any>() {

    /**
     * The constructor picks the item type: the no-arg form compares HubCard items, and the
     * activity form compares HubRow items.
     */
    constructor() : this(1)

    @Suppress("UNUSED_PARAMETER")
    constructor(activity: SportsHubActivity) : this(0)

    override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean {
        return when (kind) {
            // Any difference in HubRow equality counts as a content change.
            0 -> (oldItem as HubRow) == (newItem as HubRow)
            else -> (oldItem as HubCard) == (newItem as HubCard)
        }
    }

    override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean {
        return when (kind) {
            // Rows are the same item when their rowKey matches, even if their contents differ.
            0 -> SportsHubActivity.rowKey(oldItem as HubRow) == SportsHubActivity.rowKey(newItem as HubRow)
            else -> (oldItem as HubCard).id == (newItem as HubCard).id
        }
    }

    override fun getChangePayload(oldItem: Any, newItem: Any): Any? {
        return when (kind) {
            0 -> {
                val oldRow = oldItem as HubRow
                val newRow = newItem as HubRow
                // Same rail with new content: rebind in place instead of replacing the row.
                if (oldRow is RailRow && newRow is RailRow && oldRow.key == newRow.key) {
                    "rail_update"
                } else {
                    // No payload, so RecyclerView falls back to a full rebind of the row.
                    null
                }
            }
            else -> super.getChangePayload(oldItem, newItem)
        }
    }
}
