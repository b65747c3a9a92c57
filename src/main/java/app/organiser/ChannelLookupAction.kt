/*
 * Acts on one organiser row fixed at construction: kind 0 writes the inverted favourite flag into
 * the shared organiser state and reloads, and any other kind opens EPG assignment.
 */
package app.organiser

import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

internal class ChannelLookupAction(
    private val activity: ChannelOrganiserActivity,
    private val item: OrganiserRow,
    /** 0 = toggle the favourite flag, 1 = open the EPG assignment dialog. */
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                activity.organiserState?.favourites?.put(item.rowId.toInt(), !item.isFavourite)
                activity.reloadWithScroll()
            }
            else -> {
                // Stops silently when no snapshot channel's stream id matches the row id.
                val channel = activity.organiserState?.snapshot?.channels?.firstOrNull { it.streamId.toString() == item.rowId } ?: return
                activity.showEpgAssignDialog(channel)
            }
        }
    }
}
