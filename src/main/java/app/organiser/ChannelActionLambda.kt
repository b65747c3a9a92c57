/*
 * Runs one of two row-button actions for an organiser row, reading the row from the holder at
 * click time so a recycled holder acts on whatever row it currently shows.
 */
package app.organiser

import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal class ChannelActionLambda(
    /** 0 = the quick hide/show toggle, 1 = the overflow `more actions` list. */
    private val kind: Int,
    private val holder: ChannelRowHolder,
    private val activity: ChannelOrganiserActivity,
) : () -> Unit {
    override fun invoke() {
        val row = holder.item ?: return
        when (kind) {
            0 -> {
                // The favourites row can only be toggled in group-order mode.
                val canToggle = activity.isGroupOrder || row.rowId != "__favourites__"
                if (canToggle) activity.organiserState?.apply {
                    if (activity.isGroupOrder) {
                        // Stores the inverse of the current hidden flag, so a hidden row becomes
                        // visible and a visible one hidden.
                        channelVisibility[row.rowId.toInt()] = !row.hidden
                    } else {
                        categoryVisibility[row.rowId] = !row.hidden
                    }
                }
                if (canToggle) activity.reloadWithScroll()
            }
            else -> activity.showChannelMenu(row)
        }
    }
}
